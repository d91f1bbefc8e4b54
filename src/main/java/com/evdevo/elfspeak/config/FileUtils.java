/*
 * Static helpers for sizing, formatting, emptying and deleting directories on disk. getFilesSize
 * counts only the plain files at the top level, while getDirectorySize also descends into
 * subdirectories. clearFiles removes top-level files but keeps subdirectories, whereas
 * deleteRecursively removes the whole tree. Most helpers catch exceptions, print the stack trace
 * and fall back to 0 or false instead of throwing.
 */
package com.evdevo.elfspeak.config;

import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

public class FileUtils {

    /** 
     * 取得文件夹大小 
     */    
    public static long getFilesSize(File f){       
        long size = 0;       
        try {              
            // For a path that isn't a directory, listFiles returns null. The loop then throws, the
            // catch swallows it, and the method returns 0.
            File flist[] = f.listFiles();       
            for (int i = 0; i < flist.length; i++) {       
                if (!flist[i].isDirectory()) {       
                    size = size + flist[i].length();       
                }       
            }          
        } catch (Exception e) {       
        e.printStackTrace();       
        }       
       return size;
    }  
    
    /** 
     * 转换文件大小 
     */   
    public static  String formatSize(double fileS) {  
        // Each step divides by 1024, and the first unit whose value is below 1 chooses the
        // previous label. For example, 1536 gives kiloByte 1.5 and returns "1.50KB", while 500
        // stays in bytes as "500.0Byte(s)" with no rounding.
        double kiloByte = fileS / 1024;
        if (kiloByte < 1) {  
            return fileS + "Byte(s)";  
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {  
            // Passing through Double.toString gives the BigDecimal the short decimal form of the
            // double before it is rounded half up to two places.
            BigDecimal result = new BigDecimal(Double.toString(kiloByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";  
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {  
            BigDecimal result = new BigDecimal(Double.toString(megaByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";  
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {  
            BigDecimal result = new BigDecimal(Double.toString(gigaByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";  
        }
        BigDecimal result = new BigDecimal(teraBytes);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";  
    }  

    /**
     * 清空目录下文件
     */
    public static boolean clearFiles(String path) {

        // A null or empty path returns false without touching the disk.
        if (!TextUtils.isEmpty(path)) {

            try {
                File directory = new File(path);
                // A missing or unreadable directory lists as null, so the loop throws and the
                // method returns false.
                File flist[] = directory.listFiles();
                // Only plain files at the top level are deleted; subdirectories and their contents
                // stay. The result of each delete isn't checked, so true only means the directory
                // could be listed.
                for (int i = 0; i < flist.length; i++) {
                    if (!flist[i].isDirectory()) {
                        flist[i].delete();
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return false;
        }

    }
    // 返回调用前目录是否已存在
    public static boolean ensureDirectoryExists(String path,Boolean mkdir) {

        // mkdir creates only the last path element, so the parent must already exist. The return
        // value reports the state before the call, so it is false for a directory this call has
        // just created. mkdir is unboxed only when the directory is missing, and must not be null
        // then.
        File directory = new File(path);
        Boolean existed = false;
        if (directory.exists()) {
            existed = true;
        }else {
            if (mkdir) {
                 directory.mkdir();
            }
        }

        return existed;
    }

    public static boolean deleteRecursively(String directoryPath,boolean clearSelf) {
        if (!TextUtils.isEmpty(directoryPath)) {

            try {
                File directory = new File(directoryPath);
                if (directory.isDirectory()) {
                    // Children are always removed with clearSelf true, so everything below the
                    // directory goes. With clearSelf false, the directory itself is kept, now
                    // empty.
                    for (File file : directory.listFiles()) {
                        deleteRecursively(file.getAbsolutePath(),true);
                    }
                }
                if (clearSelf) {
                    if (directory.isDirectory()) {
                        // If entries remain after the recursion because a child couldn't be
                        // removed, the directory is left in place and the method still returns
                        // true.
                        if (directory.listFiles().length != 0) {
                            return true;
                        }
                        directory.delete();
                        return true;
                    }
                    // A plain file path reaches this line and is deleted directly.
                    directory.delete();

                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return false;
        }
    }
    /**
     * Sums file lengths at every depth. A directory that can't be listed throws into its own
     * call's catch and adds only what was counted before the failure.
     */
    public static long getDirectorySize(File directory) {
        long length = 0;
        try {
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    length = length + getDirectorySize(files[i]);
                } else {
                    length = length + files[i].length();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  length;
    }
}
