/*
 * Moves the files named in the pipe-separated fs parameter to n through moveFiles, and returns a
 * Response holding true or the fail message.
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
public class FileMove extends Controller
{
    @Autowired
    private IFMDiskFileSystem fileSystem;

    @RequestMapping(value = "", method = RequestMethod.POST, params = "action=fileMove")
    public Response reqFileMove(@RequestParam(name = "fs") String files, @RequestParam(name = "n") String newPath) {
        // Splitting works the same way as for copy and delete: "a|b" gives two paths, and trailing
        // empty entries are dropped.
        String[] filesPaths = files.split("\\|");
        try {
            fileSystem.moveFiles(filesPaths, newPath);
            return new Response(null, true);
        } catch (MessageException e) {
            // Any failure during the batch move is reported only as one fail message.
            return new Response(e.getFailMessage(), null);
        }
    }
}
