/*
 * Holds one file of a listing; unlike FMDir.path, dirPath keeps the leading slash, so y.txt lists
 * as "/files/a" with size 2.
 */
package plus.js.fm.model;

public class FMFile {
    public String dirPath;
    public String name;
    public long size;
    public long timeModification;
    public ImageInfo imageInfo;

    public FMFile(String dirPath, String name, long size, long timeModification, ImageInfo imageInfo) {
        this.dirPath = dirPath;
        this.name = name;
        this.size = size;
        this.timeModification = timeModification;
        this.imageInfo = imageInfo;
    }
}
