/*
 * Maps client paths of the form "/<root dir name>/..." onto the configured storage directory and
 * runs file-manager operations there: listing the directory tree and files, creating, renaming,
 * copying, moving and deleting, serving original images and cached PNG previews, and streaming a
 * directory as a ZIP. Every public method that takes a path resolves it through getAbsolutePath,
 * which rejects ".." and any path not starting with the root name. Each create, rename, copy, move
 * and delete operation checks isReadOnly before touching disk. Failures reach the caller as
 * MessageException with a numeric message code, and the underlying exception is logged or printed.
 */
package plus.js.fm.fs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.imgscalr.Scalr;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

import plus.js.fm.model.FMDir;
import plus.js.fm.model.FMFile;
import plus.js.fm.model.FMMessage;
import plus.js.fm.model.ImageInfo;
import plus.js.uploader.lib.MessageException;
import plus.js.uploader.resp.Message;

@Component("fileSystem")
public class FMDiskFileSystem implements IFMDiskFileSystem {

    /**
     * Storage root; its last path segment is the root name that client paths must start with, and
     * paths are joined to it with "/".
     */
    @Value("${storage.dirFiles}")
    private String dirFiles;

    /**
     * Directory where resized previews are stored as "<md5>.png" and reused across requests.
     */
    @Value("${storage.dirCache}")
    private String dirCache;

    /**
     * When true, every mutating operation throws message 28 before any path is resolved.
     */
    @Value("${storage.isReadOnly}")
    private boolean isReadOnly;

    protected static final Logger logger= LogManager.getLogger(FMDiskFileSystem.class);

    /**
     * Decodes with ImageIO; a null result (no reader accepts the file) and an IOException both
     * become message 18, so callers never receive null.
     */
    public BufferedImage getImage(File file) throws MessageException {
        BufferedImage img;
        try {
            img = ImageIO.read(file);
            if(img==null) throw new MessageException(Message.createMessage(18));
        } catch (IOException e) {
            logger.error(e);
            throw new MessageException(Message.createMessage(18));
        }

        return img;
    }

    /**
     * Resolves the path and fails with 10001 if the file is absent, then serves the preview from
     * the cache, decoding and resizing the source only when no cached file exists for this hash.
     */
    @Override
    public ImageStream getImagePreview(String filePath, int width, int height) throws MessageException {
        String fullPath = getAbsolutePath(filePath);
        File fImage = new File(fullPath);
        if(!fImage.exists()) throw new MessageException(FMMessage.createMessage(10001, filePath));
        // cache key changes whenever the source file or requested size changes
        String hash = DigestUtils.md5Hex(filePath+width+height+fImage.lastModified()+fImage.length());

        // An existing cache file is returned as is, without reading the source image again.
        File fImageCache = new File(dirCache + "/" + hash + ".png");
        if(!fImageCache.exists()){
            BufferedImage img = getImage(fImage);
            img = resizeImage(img, width, height);

            try {
                // PNG is always used for the cached copy, whatever the source format, which is why
                // the returned type is fixed to image/png.
                ImageIO.write(img, "png", fImageCache);
            } catch (IOException e) {
                logger.error(e);
                throw new MessageException(FMMessage.createMessage(10002, filePath));
            }
        }

        try {
            // The stream is left open and handed to the caller inside ImageStream.
            return new ImageStream(new FileInputStream(fImageCache), "image/png");
        } catch (FileNotFoundException e) {
            logger.error(e);
            throw new MessageException(FMMessage.createMessage(10003));
        }
    }

    /**
     * The MIME type comes only from the extension, ignoring case: "a.JPG" gives image/jpeg,
     * "a.bmp" fails with 10006 before the file is opened, and a missing file surfaces as
     * FileNotFoundException and becomes 10001.
     */
    @Override
    public ImageStream getImageOriginal(String filePath) throws MessageException {
        String fullPath = getAbsolutePath(filePath);
        File fImage = new File(fullPath);

        String mimeType = null;

        if(filePath.toLowerCase().endsWith(".png")) mimeType = "image/png";
        else if(filePath.toLowerCase().endsWith(".gif")) mimeType = "image/gif";

        if(filePath.toLowerCase().endsWith(".jpg") || filePath.toLowerCase().endsWith(".jpeg")) mimeType = "image/jpeg";

        if(mimeType==null) throw new MessageException(FMMessage.createMessage(10006));

        try {
            return new ImageStream(new FileInputStream(fImage), mimeType);
        } catch (FileNotFoundException e) {
            logger.error(e);
            throw new MessageException(FMMessage.createMessage(10001));
        }
    }

    /**
     * Walks the whole tree under dirFiles and returns it as one flat list in pre-order, with the
     * root directory first.
     */
    @Override
    public List<FMDir> getDirs() throws MessageException {
        List<FMDir> dirs=new ArrayList<>();
        File fDir=new File(dirFiles);

        logger.debug("dirFiles = " + dirFiles);

        // Message 10007 when the configured root is absent or not a directory.
        if(!fDir.isDirectory() || !fDir.exists()) throw new MessageException(FMMessage.createMessage(10007));
        getDirs__fill(dirs, fDir, "");

        return dirs;
    }

    /**
     * Each entry receives the path of its parent chain, not its own name: with root "files", the
     * root gets "", child "a" gets "files", and grandchild "b" inside "a" gets "files/a". Counts
     * cover only immediate children.
     */
    private void getDirs__fill(List<FMDir> dirs, File fDir, String path) throws MessageException {
        // get files & dirs of dir
        // and make dir entry, append into dirs, recursive call for it's childs

        File[] fFilesChildren=fDir.listFiles(f -> f != null && f.isFile());
        File[] fDirsChildren=fDir.listFiles(f -> f != null && f.isDirectory());

        // listFiles returns null when the directory cannot be read, which aborts the whole listing
        // with 10008.
        if(fFilesChildren==null || fDirsChildren==null) throw new MessageException(FMMessage.createMessage(10008));

        long filesCount=fFilesChildren.length;
        long dirsCount=fDirsChildren.length;

        FMDir dir=new FMDir(fDir.getName(), path, filesCount, dirsCount);
        dirs.add(dir);

        // fill childs
        for (File fDirChild: fDirsChildren) {
            getDirs__fill(dirs, fDirChild, path+(path.length()>0 ? "/" :"")+fDir.getName());
        }
    }

    /**
     * Strips the "/<root>" prefix. Example: with dirFiles "/data/files", "/files/docs/a.txt" gives
     * "/docs/a.txt", which getAbsolutePath turns into "/data/files//docs/a.txt"; java.io.File
     * collapses the repeated separator.
     */
    private String getRelativePath(String path) throws MessageException {
        if(path.contains("..")) throw new MessageException(FMMessage.createMessage(10004)); // dangerous
        String rootDirName = getRootDirName();

        // path must start with "/" followed by the root dir name
        if(path.indexOf("/"+rootDirName)!=0) throw new MessageException(FMMessage.createMessage(10005));

        return path.substring(("/"+rootDirName).length());
    }

    private String getAbsolutePath(String path) throws MessageException {
        return dirFiles + "/" + getRelativePath(path);
    }

    @Override
    public void deleteDir(String dirPath) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        String fullPath = getAbsolutePath(dirPath);
        File fDir = new File(fullPath);

        try {
            FileUtils.deleteDirectory(fDir);
        } catch (IOException e) {
            logger.error(e);
            throw new MessageException(FMMessage.createMessage(10009));
        }
    }

    @Override
    public void createDir(String dirPath, String name) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        if(name.contains("..") || name.contains("/")) throw new MessageException(FMMessage.createMessage(10004));

        String fullPath = getAbsolutePath(dirPath) + "/" + name;
        File fDir = new File(fullPath);

        try{
            if(!fDir.mkdir())
                throw new MessageException(FMMessage.createMessage(10010));
        } catch (SecurityException e) {
            logger.error(e);
            throw new MessageException(FMMessage.createMessage(10010));
        }
    }

    /**
     * Because newName may contain neither "/" nor "..", the target stays in the same parent: the
     * text after the last "/" of the absolute path is replaced, so "/data/files//docs/a.txt" with
     * "b.txt" becomes "/data/files//docs/b.txt". An existing target gives message 15, and a false
     * from renameTo gives 10011.
     */
    private void renameFileOrDir(String path, String newName) throws MessageException {
        if(newName.contains("..") || newName.contains("/")) throw new MessageException(FMMessage.createMessage(10004));

        String fullPath = getAbsolutePath(path);

        File fSrc = new File(fullPath);
        int i = fullPath.lastIndexOf("/");
        String fullPathDst = fullPath.substring(0, i+1) + newName;
        File fDst = new File(fullPathDst);

        if(fDst.exists()) throw new MessageException(Message.createMessage(15, newName));

        try{
            if(!fSrc.renameTo(fDst))
                throw new MessageException(FMMessage.createMessage(10011));
        } catch (SecurityException e) {
            logger.error(e);
            throw new MessageException(FMMessage.createMessage(10011));
        }
    }

    @Override
    public void renameFile(String filePath, String newName) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        renameFileOrDir(filePath, newName);
    }

    @Override
    public void renameDir(String dirPath, String newName) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        renameFileOrDir(dirPath, newName);
    }

    /**
     * Lists only regular files directly inside the directory. Each FMFile gets a fresh ImageInfo
     * with its fields left unset, so no image is decoded here.
     */
    @Override
    public List<FMFile> getFiles(String dirPath) throws MessageException {
        String fullPath = getAbsolutePath(dirPath);
        File fDir=new File(fullPath);
        if(!fDir.exists()) throw new MessageException(Message.createMessage(11, dirPath));

        File[] fFiles=fDir.listFiles(f -> f != null && f.isFile());
        if(fFiles==null)
            throw new MessageException(FMMessage.createMessage(10012));

        List<FMFile> files=new ArrayList<>();
        for (File fFile: fFiles){
            ImageInfo imageInfo = new ImageInfo();
            FMFile file=new FMFile(dirPath, fFile.getName(), fFile.length(), fFile.lastModified(), imageInfo);
            files.add(file);
        }

        return files;
    }

    /**
     * An IOException yields null; a file ImageIO cannot decode yields an ImageInfo with unset
     * sizes through the BufferedImage overload.
     */
    private static ImageInfo getImageInfo(File file){
        ImageInfo imageInfo = null;

        try {
            imageInfo = getImageInfo(ImageIO.read(file));
        } catch (IOException e) {
            // ignore
        }

        return imageInfo;
    }

    private static ImageInfo getImageInfo(BufferedImage img){
        ImageInfo imageInfo = new ImageInfo();
        // A null image leaves width and height at their defaults.
        if (img != null) {
            imageInfo.width = img.getWidth();
            imageInfo.height = img.getHeight();
        }
        return imageInfo;
    }

    /**
     * Returns the text after the last "/": "/data/files" gives "files", and a value without any
     * slash is returned whole.
     */
    private String getRootDirName(){
        int i=dirFiles.lastIndexOf("/");
        if(i==-1) return dirFiles;
        else return dirFiles.substring(i+1);
    }

    /**
     * Wider-or-square images are fitted to the target height, and taller images to the target
     * width, keeping the aspect ratio. Example: 4000x3000 into 200x200 uses FIT_TO_HEIGHT, giving
     * about 267x200, so the preview covers the box and overflows on the longer side.
     */
    private BufferedImage resizeImage(BufferedImage img, int width, int height){
        ImageInfo imageInfo = getImageInfo(img);
        Scalr.Mode mode = Scalr.Mode.FIT_TO_HEIGHT;
        if(imageInfo.width < imageInfo.height) mode = Scalr.Mode.FIT_TO_WIDTH;
        img = Scalr.resize(img, Scalr.Method.ULTRA_QUALITY, mode, width, height);

        return img;
    }

    /**
     * Deletes in array order and stops at the first failure with message 10 and the file name;
     * files deleted before that stay deleted.
     */
    @Override
    public void deleteFiles(String[] filesPaths) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        for (String filePath: filesPaths){
            String fullPath = getAbsolutePath(filePath);
            File f=new File(fullPath);
            try{
                if(!f.delete())
                    throw new MessageException(Message.createMessage(10, f.getName()));
            } catch (SecurityException e) {
                logger.error(e);
                throw new MessageException(Message.createMessage(10, f.getName()));
            }
        }
    }

    /**
     * Each file is copied into newPath under its own name, and FileUtils.copyFile replaces a
     * same-named file there. The loop stops at the first IOException with 10013, and earlier
     * copies remain.
     */
    @Override
    public void copyFiles(String[] filesPaths, String newPath) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        for (String filePathSrc: filesPaths){
            String fullPathSrc = getAbsolutePath(filePathSrc);
            File fSrc=new File(fullPathSrc);
            String fullPathDst = getAbsolutePath(newPath) + '/' + fSrc.getName();
            File fDst=new File(fullPathDst);
            try{
                FileUtils.copyFile(fSrc, fDst);
            } catch (IOException e) {
                logger.error(e);
                throw new MessageException(FMMessage.createMessage(10013));
            }
        }
    }

    /**
     * Files.move without options throws FileAlreadyExistsException when the target exists, so a
     * name clash stops the loop with 10014, unlike copyFiles, which overwrites. Files moved
     * earlier stay moved.
     */
    @Override
    public void moveFiles(String[] filesPaths, String newPath) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        for (String filePathSrc: filesPaths){
            String fullPathSrc = getAbsolutePath(filePathSrc);
            File fSrc=new File(fullPathSrc);
            String fullPathDst = getAbsolutePath(newPath) + '/' + fSrc.getName();
            File fDst=new File(fullPathDst);
            try{
                Files.move(fSrc.toPath(), fDst.toPath());
            } catch (IOException e) {
                logger.error(e);
                throw new MessageException(FMMessage.createMessage(10014));
            }
        }
    }

    /**
     * Moves the directory into newPath under its own name; Files.move fails with 10014 if the
     * target exists, or if a non-empty directory would have to cross file stores.
     */
    @Override
    public void moveDir(String dirPath, String newPath) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        String fullPathSrc = getAbsolutePath(dirPath);
        File fSrc=new File(fullPathSrc);
        String fullPathDst = getAbsolutePath(newPath) + '/' + fSrc.getName();
        File fDst=new File(fullPathDst);
        try{
            Files.move(fSrc.toPath(), fDst.toPath());
        } catch (IOException e) {
            logger.error(e);
            throw new MessageException(FMMessage.createMessage(10014));
        }
    }

    /**
     * Copies the whole tree into newPath under its own name; FileUtils.copyDirectory merges into a
     * target directory that already exists.
     */
    @Override
    public void copyDir(String dirPath, String newPath) throws MessageException {
        if(this.isReadOnly) throw new MessageException(Message.createMessage(28));

        String fullPathSrc = getAbsolutePath(dirPath);
        File fSrc=new File(fullPathSrc);
        String fullPathDst = getAbsolutePath(newPath) + '/' + fSrc.getName();
        File fDst=new File(fullPathDst);
        try{
            FileUtils.copyDirectory(fSrc, fDst);
        } catch (IOException e) {
            logger.error(e);
            throw new MessageException(FMMessage.createMessage(10013));
        }
    }

    /**
     * Pairs an entry prepared in advance with the file whose bytes are written once the archive is
     * being produced.
     */
    private static class ZipItem {
        ZipEntry entry = null;

        FileSystemResource resource = null;

        ZipItem(ZipEntry entry, FileSystemResource resource) {
            this.entry = entry;
            this.resource = resource;
        }
    }

    /**
     * Recurses through directories and adds one item per regular file. Entry names are built from
     * relativePath: starting from "", "a.txt" becomes "/a.txt" and "sub/b.txt" becomes
     * "/sub/b.txt". Directories get no entries of their own, so empty ones do not appear, and
     * paths that are neither a file nor a directory are skipped.
     */
    private void collectZipEntries(List<ZipItem> zipItems, String fullPath, String relativePath) throws MessageException {
        File f = new File(fullPath);

        if (f.isDirectory()) {
            File[] fChildren = f.listFiles();
            if (fChildren != null) {
                for (File fChild : fChildren) {
                    collectZipEntries(zipItems, fullPath + '/' + fChild.getName(),  relativePath + '/' + fChild.getName());
                }
            }
            return;
        }

        if (f.isFile()) {
            FileSystemResource resource = new FileSystemResource(f);

            if (resource.getFilename() == null) {
                throw new MessageException(Message.createMessage(22));
            }
            ZipEntry zipEntry = new ZipEntry(relativePath);
            zipEntry.setTime(f.lastModified());
            try {
                // The entry size is set from the file length so that it is known when the entry
                // header is written.
                zipEntry.setSize(resource.contentLength());
            } catch (IOException e) {
                e.printStackTrace();
                throw new MessageException(Message.createMessage(22));
            }
            zipItems.add(new ZipItem(zipEntry, resource));
            return;
        }
    }

    /**
     * All entries are collected before any byte is written, so a listing error throws before out
     * receives anything. Any later failure becomes message 22. Leaving try-with-resources closes
     * the ZipOutputStream, which also closes out.
     */
    @Override
    public void getDirZipArchive(String dirPath, OutputStream out) throws MessageException {
        String fullPath = getAbsolutePath(dirPath);
        List<ZipItem> zipItems = new ArrayList<>();
        collectZipEntries(zipItems, fullPath, "");

        try (ZipOutputStream zippedOut = new ZipOutputStream(out)) {
            for (ZipItem zipItem : zipItems) {
                zippedOut.putNextEntry(zipItem.entry);
                try (InputStream in = zipItem.resource.getInputStream()) {
                    StreamUtils.copy(in, zippedOut);
                }
            }
            // putNextEntry closes the previous entry, so only the last entry still needs an
            // explicit close here.
            zippedOut.closeEntry();
            zippedOut.finish();
        } catch (Exception e) {
            e.printStackTrace();
            throw new MessageException(Message.createMessage(22));
        }
    }

}
