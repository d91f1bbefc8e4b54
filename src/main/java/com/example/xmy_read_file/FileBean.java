/*
 * A mutable holder for one listed file's name, path, format, size and last-modified value, read
 * and written only through its getters and setters.
 */
package com.example.xmy_read_file;

/**
 * One listed file as it goes into the JS reply.
 */
public class FileBean {
    /**
     * Until they are set, the strings are null and the two longs are 0.
     */
    private String name;
    private String path;
    private String format;
    private long size;
    private long lastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
