package com.example.xmy_read_file;

/**
 * A file found by the media-store scan; the same shape as FileBean.
 */
public class Document extends FileBean {
    public Document(String name, String path) {
        setName(name);
        setPath(path);
    }
}
