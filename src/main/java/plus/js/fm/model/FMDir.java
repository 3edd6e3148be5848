/*
 * Holds one folder of the tree listing with counts of its files and subfolders; in the test tree
 * folder a counts 3 files and 1 folder.
 */
package plus.js.fm.model;

/**
 * A folder of the tree; path is the virtual path of its parent, without the leading "/".
 */
public class FMDir {
    public String name;
    public String path;
    public long filesCount;
    public long dirsCount;

    public FMDir(String name, String path, long filesCount, long dirsCount) {
        this.name = name;
        this.path = path;
        this.filesCount = filesCount;
        this.dirsCount = dirsCount;
    }
}
