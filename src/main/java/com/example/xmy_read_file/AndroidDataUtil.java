/*
 * Lists what sits in a folder under Android/data through DocumentFile and returns the entries as
 * java.io.File paths. The path-based methods turn a /storage/emulated/0 path into a tree URI with
 * FileUtils.changeToUri and open it with DocumentFile.fromTreeUri. The DocumentFile-based methods
 * list the children and map each decoded URI path back to a file path by string replacement.
 */
package com.example.xmy_read_file;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidDataUtil {
    /**
     * 通过 path 获取 Android/data 下的数据
     *
     * @param path    Android/data 下子目录的路径(如:/storage/emulated/0/Android/data/com.example.app)
     */
    public static List<File> getAndroidData(Context context, String path) {
        // Example: /storage/emulated/0/Android/data/com.example.app becomes a URI under the
        // primary:Android/data tree whose document id is primary:Android/data/com.example.app.
        String uriPath = FileUtils.changeToUri(path);
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(uriPath));
        return getAndroidDataByDocumentFile(context,documentFile);
    }

    public static List<File> getAndroidDataByDocumentFile(Context context, DocumentFile documentFile) {
        // Files and folders are both returned; nothing is filtered here.
        DocumentFile[] childList  = documentFile.listFiles();
        List<File> result = new ArrayList<>();
        for(DocumentFile file : childList) {
            Uri uri = file.getUri();
            // getPath() decodes the URI, so a child reads
            // /tree/primary:Android/data/document/primary:Android/data/com.example.app/a.txt and
            // the replace gives /storage/emulated/0/Android/data/com.example.app/a.txt; a path
            // without that prefix is kept unchanged.
            result.add(
                new File( uri.getPath().replace("/tree/primary:Android/data/document/primary:","/storage/emulated/0/"))
            );
        }
        return result;
    }

    /**
     * @param path 路径
     * @param type 为3时返回不在文件名列表中的文件,否则返回文件名列表中的文件
     * @param names 文件名列表
     */
    public static List<File> getAndroidData(Context context, String path, int type, List<String> names) {
        String uriPath = FileUtils.changeToUri(path);
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(uriPath));
        return getAndroidDataByDocumentFile(context,documentFile,type,names);
    }

    public static List<File> getAndroidDataByDocumentFile(Context context, DocumentFile documentFile, int type, List<String> names) {
        DocumentFile[] childList  = documentFile.listFiles();
        List<File> result = new ArrayList<>();
        for(DocumentFile file : childList) {
            // Unlike the other overload, folders are skipped, and names must be non-null since it
            // is searched with contains.
            if(file.isFile()){
                String fileName = file.getName();
                // With names ["a.log"] and a folder holding a.log and b.log, type 3 gives b.log
                // and any other type gives a.log.
                if(type == 3) {
                    if(!names.contains(fileName)) {
                        result.add(
                                new File( file.getUri().getPath().replace("/tree/primary:Android/data/document/primary:","/storage/emulated/0/"))
                        );
                    }
                }else {
                    if(names.contains(fileName)) {
                        result.add(
                                new File( file.getUri().getPath().replace("/tree/primary:Android/data/document/primary:","/storage/emulated/0/"))
                        );
                    }
                }
            }
        }
        return result;
    }

    public static int getAndroidDataChildrenCount(Context context, String path){
        String uriPath = FileUtils.changeToUri(path);
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(uriPath));
        // Files and folders both count.
        DocumentFile[] childList  = documentFile.listFiles();
        return childList.length;
    }
}
