/*
 * Receives the finished list of results from an asynchronous scan.
 */
package com.example.xmy_read_file;

import java.util.List;

public interface FileResultCallback<T> {
    public void onResultCallback(List<T> results);
}
