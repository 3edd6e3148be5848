/*
 * Handles dirRename: renameDir receives the directory path d and the new name n, and the result
 * comes back as a Response holding true or the fail message.
 */
package plus.js.fm.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import plus.js.fm.Controller;
import plus.js.fm.fs.IFMDiskFileSystem;
import plus.js.fm.resp.Response;
import plus.js.uploader.lib.MessageException;

@RestController
public class DirRename extends Controller
{
    @Autowired
    private IFMDiskFileSystem fileSystem;

    @RequestMapping(value = "", method = RequestMethod.POST, params = "action=dirRename")
    public Response reqDirRename(@RequestParam(name = "d") String dirPath, @RequestParam(name = "n") String newName) {
        try {
            fileSystem.renameDir(dirPath, newName);
            return new Response(null, true);
        } catch (MessageException e) {
            // A MessageException from renameDir becomes its fail message with null data.
            return new Response(e.getFailMessage(), null);
        }
    }
}
