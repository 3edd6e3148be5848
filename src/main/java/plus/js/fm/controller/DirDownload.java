/*
 * Sends the directory at path d to the client by having getDirZipArchive write an archive straight
 * into the response output stream.
 */
package plus.js.fm.controller;

import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import plus.js.fm.Controller;
import plus.js.fm.fs.IFMDiskFileSystem;
import plus.js.uploader.lib.MessageException;

@RestController
public class DirDownload extends Controller
{
    @Autowired
    private IFMDiskFileSystem fileSystem;


    @RequestMapping(value = "/", method = RequestMethod.GET, params = "action=dirDownload")
    public void reqDirDownload(@RequestParam(name = "d") String dirPath, OutputStream out) throws MessageException {
        fileSystem.getDirZipArchive(dirPath, out);
    }


}
