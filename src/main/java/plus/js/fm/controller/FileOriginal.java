/*
 * Serves a file's original image bytes. getImageOriginal returns an ImageStream, whose mimeType
 * sets the Content-Type and whose stream is read in full into the response body, so the whole
 * image is held in memory before sending.
 */
package plus.js.fm.controller;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import plus.js.fm.Controller;
import plus.js.fm.fs.IFMDiskFileSystem;
import plus.js.fm.fs.ImageStream;
import plus.js.uploader.lib.MessageException;

@RestController
public class FileOriginal extends Controller
{
    @Autowired
    private IFMDiskFileSystem fileSystem;

    @RequestMapping(value = "", method = RequestMethod.GET, params = "action=fileOriginal")
    public @ResponseBody ResponseEntity<byte[]> reqFileOriginal(@RequestParam(name = "f") String filePath)
        throws IOException, MessageException
    {
        // A MessageException from this call is not caught and goes to Spring's exception handling,
        // unlike the Response-based actions.
        ImageStream imageStream = fileSystem.getImageOriginal(filePath);
        HttpHeaders responseHeaders = new HttpHeaders();
        // mimeType must parse as a media type such as image/png, otherwise Spring's parser throws.
        responseHeaders.setContentType(MediaType.parseMediaType(imageStream.mimeType));
        // Try-with-resources closes the image stream once it has been read, and also when reading
        // throws an IOException, which then leaves the method.
        try (InputStream is = imageStream.is) {
            // IOUtils.toByteArray reads to end of stream, and the bytes are returned with status
            // 201.
            return new ResponseEntity<byte[]>(IOUtils.toByteArray(is), responseHeaders, HttpStatus.CREATED);
        }
    }
}
