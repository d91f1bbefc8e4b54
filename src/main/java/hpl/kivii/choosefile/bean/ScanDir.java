package hpl.kivii.choosefile.bean;

/**
 * One folder to scan, from the "paths" of the options JSON. depth counts the folder levels that
 * are scanned, the folder itself being level 1: 1 scans only the folder, 2 also its subfolders,
 * and -1 goes down without limit.
 */
public class ScanDir {
    private String path;
    private int depth;

    @Override
    public String toString() {
        return "ScanDir{" +
                "path='" + path + '\'' +
                ", depth=" + depth +
                '}';
    }

    public String getPath() {
        return path;
    }

    public int getDepth() {
        return depth;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
