/*
 * Static helpers for file names and sizes, bulk copy and delete, and conversion of
 * /storage/emulated/0 paths into Android/data document URIs. copyDirectory walks a tree and hands
 * each file to copyFile, which picks a free target name with getFileName and getFileType.
 * clearDirectory walks a tree and sends images found by isImage to deleteImage, which removes the
 * MediaStore row before falling back to File.delete. Copy and clear report through a JSONObject
 * with code 0 on success, or 1 (3 on a failed channel close) with a message, and stop at the first
 * failure.
 */
package com.example.xmy_read_file;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileUtils {

    //获取文件名称
    public static String getFileName(String path) {
        // Returns the text before the last dot: a.b.txt gives a.b, and a name without a dot makes
        // substring throw StringIndexOutOfBoundsException.
        return path.substring(0, path.lastIndexOf("."));
    }
    //判断图片
    public static boolean isImage(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 设为true后 decodeFile 可以避免分配内存返回null（不用去解析实际图片内容）但我们可以获取图片相关参数
        options.inJustDecodeBounds = true;
        // Only the header is read; a file that cannot be decoded leaves outWidth and outHeight at
        // -1.
        BitmapFactory.decodeFile(path, options);
        // 获取不到宽度说明解析出来不是图片
        return options.outWidth != -1 && options.outHeight != -1;
    }
    //删除图片
    public static boolean deleteImage(String path,Context context){
        String[] selectionArgs=new String[]{path};
        // The row is matched on its DATA column, which holds the absolute path.
        long res = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA +
                "=?", selectionArgs);
        // A removed row counts as success; otherwise the file is deleted directly, and a file that
        // does not exist also counts as success.
        if(res!=0) {
            return true;
        }else {
            File file=new File(path);
            if (file != null && file.exists()) {
                return file.delete();
            } else {
                return true;
            }
        }
    }
    public static String getFileType(String path){
        // Returns the text after the last dot: a.b.txt gives txt, and with no dot lastIndexOf is
        // -1, so the whole string comes back.
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }
    //清空文件夹
    public static JSONObject clearDirectory(File directory, Context context) {
        // Empties directory but keeps the directory itself; if listFiles returns null (not a
        // folder or unreadable), it reports success with nothing deleted.
        JSONObject result = new JSONObject();
        try {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    //判断是否是文件夹
                    if (file.isDirectory()) {
                        // The nested result replaces result; a nested failure is returned as it
                        // is, and success is written again at the end.
                        result=clearDirectory(file,context);
                        //判断是否删除子目录成功
                        if(result.getIntValue("code")==0 && !file.delete()) {
                            result.put("code", 1);
                            result.put("message", "子目录删除失败");
                        }
                        //遇到错误直接返回错误
                        if(result.getIntValue("code")!=0) {
                            return result;
                        }
                    } else {
                        String path = file.getAbsolutePath();
                        //查看是否是图片
                        if (isImage(path)) {
                            if(!deleteImage(path,context)) {
                                result.put("code", 1);
                                result.put("message", "子图片删除失败");
                                return result;
                            }
                        } else {
                            if(!file.delete()) {
                                result.put("code", 1);
                                result.put("message", "子文件删除失败");
                                return result;
                            }
                        }

                    }
                }
            }
            // Reached only when every entry was removed.
            result.put("code", 0);
            result.put("message", "删除成功");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", 1);
            result.put("message",  "删除失败："+e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Each step rounds to two decimals, with a dot whatever the device's locale, before comparing.
     * 1536 gives "1.5 KB", since Double drops the trailing zero. 0 formats as ".00" and gives "0.0 B".
     */
    public static String getFileSize(long size) { //格式化文件大小
        // Example: 1048575 is 1023.999 KB, which rounds to 1024.00 and fails the KB test;
        // 0.99999905 MB then rounds to 1.00, giving "1.0 MB".
        DecimalFormat    df   = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        Double bs = Double.valueOf(df.format(size));
        if (bs < 1024) {
            return bs + " B";
        }
        bs = Double.valueOf(df.format(size / 1024.0));
        if (bs < 1024) {
            return bs + " KB";
        }
        bs = Double.valueOf(df.format(size / 1024.0 / 1024));
        if (bs < 1024) {
            return bs + " MB";
        }
        // Each unit divides the raw size, not the rounded value, and 1024 GB or more is shown as
        // ">1TB".
        bs = Double.valueOf(df.format(size / 1024.0 / 1024 / 1024));
        if (bs >= 1024) {
            return ">1TB";
        }
        return bs + " GB";
    }
    //复制文件夹
    public static JSONObject copyDirectory(String sourcePath,String targetPath) {
        // Subfolders recurse into targetPath/name and files go to copyFile, stopping at the first
        // non-zero code; if the source lists as null, only the target folder is created and
        // success is reported.
        JSONObject result=new JSONObject();
        try {
            File sourceFile=new File(sourcePath);
            File targetFile=new File(targetPath);

            if(!targetFile.exists()){
                targetFile.mkdirs();
            }

            File[] files = sourceFile.listFiles();
            if(files!=null)
            {
                for(int i=0;i<files.length;i++){
                    if(files[i].isDirectory())
                    {
                        result=copyDirectory(files[i].getPath(),targetPath+"/"+files[i].getName());
                    }
                    else
                    {
                        result=copyFile(files[i].getPath(),targetPath);
                    }
                    if(result.getIntValue("code")!=0) {
                        return result;
                    }
                }
            }
            result.put("code", 0);
            result.put("message", "复制成功");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", 1);
            result.put("message",  "复制失败："+e.getLocalizedMessage());
        }
        return result;
    }
    public static JSONObject copyFile(String sourcePath, String targetPath){
        JSONObject result=new JSONObject();
        FileOutputStream outStream=null;
        FileInputStream inputStream = null;
        FileChannel inChannel=null;
        FileChannel outChannel=null;
        try{
            File sourceFile=new File(sourcePath);
            // An existing file is not overwritten: if a.txt exists, a（1）.txt, a（2）.txt and so on
            // are tried, with full-width brackets, until one is free.
            File targetFile=new File(targetPath+"/"+sourceFile.getName());
            int i=0;
            //目标文件已存在时在文件名后加序号
            while (targetFile.exists()){
                i++;
                // For a clashing name without a dot, getFileName throws and the catch turns this
                // into code 1.
                targetFile=new File(targetPath+"/"+FileUtils.getFileName(sourceFile.getName())+"（"+i+"）."+FileUtils.getFileType(sourceFile.getName()));
            }
            inputStream=new FileInputStream(sourceFile);
            inChannel=inputStream.getChannel();
            outStream=new FileOutputStream(targetFile);
            outChannel=outStream.getChannel();
            if(outChannel!=null){
                // Copies the whole source, from position 0, in one transferFrom call.
                outChannel.transferFrom(inChannel, 0, inChannel!=null?inChannel.size():0);
            }
            result.put("code", 0);
            result.put("message", "复制成功");
        }
        catch(Exception e){
            e.printStackTrace();
            result.put("code", 1);
            result.put("message",  "复制失败："+e.getLocalizedMessage());
        }
        finally{
            // A failed close overwrites the result with code 3, even after a successful copy.
            try {
                if(inChannel!=null) {
                    inChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result.put("code", 3);
                result.put("message", e.getLocalizedMessage());
            }
            try {
                if(outChannel!=null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result.put("code", 3);
                result.put("message", e.getLocalizedMessage());
            }
        }
        return result;
    }
    public static String changeToUri(String path){
        if(path.endsWith("/")) {
            //去掉末尾的/
            path = path.substring(0, path.length() - 1);
        }
        path = path.replace("/storage/emulated/0/","");

        String prefix = "content://com.android.externalstorage.documents";
        String extPath = path.replace("/", "%2F");
        return prefix+"/tree/primary%3AAndroid%2Fdata/document/primary%3A"+extPath;
    }

    public static DocumentFile getDocumentFile(Context context, String path){
        String uriPath = FileUtils.changeToUri(path);
        // Opens the same URI as a single document rather than a tree.
        return DocumentFile.fromSingleUri(context, Uri.parse(uriPath));
    }
}
