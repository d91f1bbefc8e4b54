/*
 * Builds FileBean records for a DocumentFile: a single file becomes one record, and a folder is
 * walked by getAllFile, which recurses according to depth and filters by minimum size and
 * extension. Each record holds the URI-decoded name without its extension, and the file path
 * recovered from the document URI by replacing the Android/data tree prefix with
 * /storage/emulated/0/. It also holds the extension, the last-modified time and the length.
 */
package com.example.xmy_read_file;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UriUtils {
    /**
     * depth, minSize and format apply only to the folder branch; a single file is returned
     * whatever its size or extension.
     */
    public static List<FileBean> getDocumentFile(Context context, DocumentFile documentFile, Integer depth,Integer minSize, JSONArray format) {
        List<FileBean> allPath=new ArrayList<>();
        //判断是否是文件夹  是返回所有文件绝对路径   否返回文件绝对路径及长度
        if(documentFile.isDirectory()){
            allPath.addAll(getAllFile(documentFile,depth,minSize,format));
        }else {
            FileBean fileBean=new FileBean();
            //将名称的转码去掉
            String name=Uri.decode(documentFile.getName());
            // A dot at index 0 does not start an extension, so .nomedia keeps its full name while
            // a.b.txt becomes a.b.
            if(name.length()>0 && name.lastIndexOf(".")>0) {
                fileBean.setName(name.substring(0, name.lastIndexOf(".")));
            }else {
                fileBean.setName(name);
            }
            String filePath = documentFile.getUri().getPath().replace("/tree/primary:Android/data/document/primary:","/storage/emulated/0/");
            int startPositionFormat = filePath.lastIndexOf(".");
            // Only a dot in the file's own name starts a format.
            if(startPositionFormat > filePath.lastIndexOf("/")
                    && startPositionFormat + 1 < filePath.length()) {
                fileBean.setFormat(filePath.substring(startPositionFormat + 1, filePath.length()));
            }
            fileBean.setPath(filePath);
            fileBean.setLastModified(documentFile.lastModified());
            fileBean.setSize(documentFile.length());
            allPath.add(
                    fileBean
            );
        }
        return allPath;
    }
    //获取文件夹中的所有文件绝对路径
    private static ArrayList<FileBean> getAllFile(DocumentFile documentFile, Integer depth,Integer minSize, JSONArray format) {
        // depth and minSize are unboxed, so both must be non-null; only files produce records,
        // never folders.
        ArrayList<FileBean> allPath=new ArrayList<>();
        List<DocumentFile> files = Arrays.asList(documentFile.listFiles());
        for(DocumentFile file:files){
            if(file.isDirectory()){
                //如果等于-1   则查找所有   如果大于0 代表当前文件夹也要往里面1层  如果等于1 代表当前没有下一层文件夹   如果小于0 代表不包含子文件夹
                if(depth==-1) {
                    allPath.addAll(getAllFile(file, depth,minSize, format));
                }else if(depth>0&&depth!=1){
                    allPath.addAll(getAllFile(file, depth - 1, minSize,format));
                }
            }else {
                // Strictly larger, so with minSize 0, empty files are left out.
                if(file.length() > minSize){
                    //文件路径
                    String filePath = file.getUri().getPath().replace("/tree/primary:Android/data/document/primary:","/storage/emulated/0/");
                    // Stays empty when the name has no extension, so such a file then matches only
                    // an empty-string entry in format.
                    String formatTemp = "";

                    int startPositionFormat = filePath.lastIndexOf(".");
                    if (startPositionFormat > filePath.lastIndexOf("/")
                            && startPositionFormat + 1 < filePath.length()) {
                        formatTemp = filePath.substring(startPositionFormat + 1, filePath.length());
                    }
                    // A null or empty format keeps every file; otherwise formatTemp must equal an
                    // entry exactly, case included, and an entry that is not a String never
                    // matches.
                    if(format!=null&& format.size()>0) {
                        for (Object f : format) {
                            // Each matching entry adds a record, so a repeated entry such as
                            // ["jpg","jpg"] lists the same file twice.
                            if (formatTemp.equals(f)) {
                                FileBean fileBean=new FileBean();
                                fileBean.setFormat(formatTemp);
                                //将名称的转码去掉
                                String name=Uri.decode(file.getName());
                                if(name.length()>0 && name.lastIndexOf(".")>0) {
                                    fileBean.setName(name.substring(0, name.lastIndexOf(".")));
                                }else {
                                    fileBean.setName(name);
                                }
                                fileBean.setPath(filePath);
                                fileBean.setLastModified(file.lastModified());
                                fileBean.setSize(file.length());
                                allPath.add(
                                        fileBean
                                );
                            }
                        }
                    }else {
                        FileBean fileBean=new FileBean();
                        fileBean.setFormat(formatTemp);
                        //将名称的转码去掉
                        String name=Uri.decode(file.getName());
                        if(name.length()>0 && name.lastIndexOf(".")>0) {
                            fileBean.setName(name.substring(0, name.lastIndexOf(".")));
                        }else {
                            fileBean.setName(name);
                        }
                        fileBean.setPath(filePath);
                        fileBean.setLastModified(file.lastModified());
                        fileBean.setSize(file.length());
                        allPath.add(
                                fileBean
                        );
                    }
                }
            }
        }
        return allPath;
    }
}
