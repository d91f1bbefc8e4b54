/*
 * Mutable holder for a count, a list of extension strings and a list of ScanDir entries, read and
 * written through plain getters and setters.
 */
package hpl.kivii.choosefile.bean;

import java.util.Arrays;

public class ExtraOptions {
    private int count;
    private String[] extension;
    private ScanDir[] paths;

    @Override
    public String toString() {
        // Arrays.toString prints null arrays as "null", so this works before any setter runs.
        return "ExtraOptions{" +
                "count=" + count +
                ", extension=" + Arrays.toString(extension) +
                ", paths=" + Arrays.toString(paths) +
                '}';
    }

    public int getCount() {
        return count;
    }

    public String[] getExtension() {
        return extension;
    }

    public ScanDir[] getPaths() {
        return paths;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The array reference itself is kept, so later changes by the caller show up here.
     */
    public void setExtension(String[] extension) {
        this.extension = extension;
    }

    public void setPaths(ScanDir[] paths) {
        this.paths = paths;
    }
}
