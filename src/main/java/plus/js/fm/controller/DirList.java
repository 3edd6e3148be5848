/*
 * Answers the dirList action with the full directory list from the file system, sent as the data
 * of a Response. The action takes no parameters.
 */
package plus.js.fm.controller;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import plus.js.fm.Controller;
import plus.js.fm.fs.IFMDiskFileSystem;
import plus.js.fm.model.FMDir;
import plus.js.fm.resp.Response;
import plus.js.uploader.lib.MessageException;

@RestController
public class DirList extends Controller
{
    @Autowired
    private IFMDiskFileSystem fileSystem;

    @RequestMapping(value = "/", method = RequestMethod.POST, params = "action=dirList")
    public Response reqDirList() {
        List<FMDir> dirs;
        // dirs is assigned only when getDirs returns normally, so the catch has to return early;
        // the success Response is built after the try.
        try {
            dirs = fileSystem.getDirs();
        } catch (MessageException e) {
            return new Response(e.getFailMessage(), null);
        }
        return new Response(null, dirs);
    }
}
