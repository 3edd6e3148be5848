/*
 * Declares the file-manager operations on the backing store. Each path argument is a client path
 * that begins with "/" and the root directory name, and each failure is reported as a
 * MessageException carrying a message code.
 */
package plus.js.fm.fs;

import java.io.OutputStream;
import java.util.List;

import plus.js.fm.model.FMDir;
import plus.js.fm.model.FMFile;
import plus.js.uploader.lib.MessageException;

public interface IFMDiskFileSystem {
    /**
     * width and height give the target box for the resized preview.
     */
    ImageStream getImagePreview(String filePath, int width, int height) throws MessageException;
    ImageStream getImageOriginal(String filePath) throws MessageException;
    List<FMDir> getDirs() throws MessageException;
    void deleteDir(String dirPath) throws MessageException;
    void createDir(String dirPath, String name) throws MessageException;
    void renameFile(String filePath, String newName) throws MessageException;
    void renameDir(String dirPath, String newName) throws MessageException;
    List<FMFile> getFiles(String dirPath) throws MessageException;
    void deleteFiles(String[] filesPaths) throws MessageException;
    void copyFiles(String[] filesPaths, String newPath) throws MessageException;
    void moveFiles(String[] filesPaths, String newPath) throws MessageException;
    void moveDir(String dirPath, String newPath) throws MessageException;
    void copyDir(String dirPath, String newPath) throws MessageException;
    /**
     * Writes the directory contents to out as a ZIP archive.
     */
    void getDirZipArchive(String dirPath, OutputStream out) throws MessageException;
}
