/*
 * Exposes two methods to the uni-app JavaScript side: one asks the Android media scanner to index
 * a single file, and one lists files under a folder, sending a JSON reply to the JavaScript
 * callback. getFileList checks its options and then picks a route by type. Type 1 hands the query
 * to a DocScannerTask. Type 2 reads fixed folders under Android/data, or a given path there. Any
 * other type reads the path directly. Folders under Android/data are read through DocumentFile in
 * getAndroidDataDir; other folders are walked with java.io.File in getAllFile. Both filter by
 * minimum size and extension into FileBean lists.
 */
package com.example.xmy_read_file;

import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XMYReadFile extends UniModule {
    private UniJSCallback uniJSCallback;

    // 定义用户权限申请的返回码
    public static final int REQUEST_CODE_FOR_FILE_MANAGE = 41011;
    public static final int PERMISSION_REQUEST_CODE = 41012;
    public static final int REQUEST_CODE_FOR_ANDROID_DATA = 11011;

    /**
     * Builds a DocScannerTask from the module's context and the given callback, then starts it
     * with the term. The result arrives through the callback's onResultCallback, not as a return
     * value.
     */
    private void quickTermFile(Term term, FileResultCallback<Document> callback) {
        new DocScannerTask(mWXSDKInstance.getContext(), callback).execute(term);
    }
    /**
     * Asks the system media scanner to index the one file at options.path, using the type read
     * from the "mineType" key. When the scan completes with a non-null path, the JavaScript
     * callback gets that path as a plain string. A completion with a null path never invokes the
     * callback.
     */
    @UniJSMethod(uiThread = false)
    public void updateMedia (JSONObject options, UniJSCallback uniJSCallback) {

        String path = options.getString("path");
        String mimeType = options.getString("mineType");

        String[] paths = {path};  // 要扫描的文件路径
        String[] mimeTypes = {mimeType};   // 文件类型

        MediaScannerConnection.scanFile(mWXSDKInstance.getContext(), paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                System.out.println("path: "+path);
                System.out.println("uri: "+uri);
                if (path != null) {
                    uniJSCallback.invoke(path);
                }
            }
        });
    }
    /*
    * path->文件路径
    * type->1快速读取，2微信路径，其他按path读取
    * maxDeep->遍历层级，-1代表遍历所有层级
    * minSize->文件最小过滤值
    * args->格式为数组
    * */
    @JSMethod(uiThread = false)
    public void getFileList(JSONObject options, UniJSCallback uniJSCallback){
        // The defaults here stand only until the try block reads the options. Replies use
        // codeSuccess except in three cases: 8 for bad parameters, 2 for a missing plain path, and
        // the error object passed on unchanged from the Android/data reader.
        int codeSuccess = 0;
        Integer code= 0;
        Boolean scanAttachments = false;
        Integer type = 1;
        Integer maxDeep = -1;
        Integer minSize = 500;
        JSONArray extName = null;
        String pathStr = "";

        JSONObject returnList = new JSONObject();
        try {
            // 控制参数
            type = options.getInteger("type");

            // 筛选参数
            minSize = options.getInteger("minSize");
            pathStr = options.getString("path");
            // If "args" is absent, tempArray is null and the loop below throws. That lands in the
            // catch, so the caller gets the parameter-error reply.
            JSONArray tempArray = options.getJSONArray("args");
            // 含空字符串->null
            for (Object str: tempArray) {
                // A single empty element drops the whole extension filter, so ["pdf", ""] behaves
                // like no filter. A JSON null element is not caught here, since String.valueOf
                // turns it into "null".
                if (String.valueOf(str).length() <= 0) {
                    tempArray = null;
                    break;
                }
            }
            extName = tempArray;
            maxDeep = options.getInteger("maxDeep");
            // A missing type, or a missing path or minSize where only a path is read, is a parameter
            // error too.
            if (type == null || (type != 1 && type != 2 && (pathStr == null || minSize == null))) {
                throw new IllegalArgumentException("type/path");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // 参数类型错误
            returnList.put("code", 8);
            returnList.put("message", "参数错误");
            uniJSCallback.invoke(returnList);
            return;
        }

        if (type == 1) { // 快速读取
            // 地址 大小 格式
            quickTermFile(new Term(pathStr, extName, minSize), new FileResultCallback<Document>() {
                @Override
                public void onResultCallback(List<Document> docs) {
                    returnList.put("code",0);
                    returnList.put("data",docs);
                    uniJSCallback.invoke(returnList);
                }
            });

        } else if (type == 2) { // 微信地址
            // With a path given, only that folder is read, without the per-account attachment
            // search.
            if (pathStr != null && pathStr.length() > 0) {
                JSONObject resObj = getAndroidDataDir(options.getString("path"), scanAttachments, maxDeep, minSize, extName);
                code = resObj.getInteger("code");
                // Results from getAndroidDataDir carry a code only on failure. Here the whole
                // error object is sent under "data".
                if (code != null) {
                    // 错误
                    returnList.put("code",codeSuccess);
                    returnList.put("data",resObj);
                    uniJSCallback.invoke(returnList); 
                } else {
                    // 成功
                    List<FileBean> list1 = (ArrayList<FileBean>) resObj.getObject("list",ArrayList.class);
                    returnList.put("code",codeSuccess);
                    returnList.put("data",list1);
                    uniJSCallback.invoke(returnList);
                }
            } else {
                // The Download folder is scanned as one plain directory (scanAttachments false).
                // The MicroMsg folder below is scanned per account directory (scanAttachments
                // true), reading only each account's attachment folder.
                JSONObject downloadResult = getAndroidDataDir("/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download", scanAttachments, maxDeep, minSize, extName);
                Integer downloadCode = downloadResult.getInteger("code");
                JSONObject attachmentResult = getAndroidDataDir("/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg", true, maxDeep, minSize, extName);
                Integer attachmentCode = attachmentResult.getInteger("code");

                // Each folder's result counts as failed when it holds a code. If both fail, the
                // Download error object is sent. If one fails, the other's list is sent alone. If
                // neither fails, the lists are merged. For example, if Download is empty it gets
                // code 3, and only the attachment files are returned.
                if (downloadCode != null) {
                    if (attachmentCode != null) {
                        returnList.put("code",codeSuccess);
                        returnList.put("data",downloadResult);
                        uniJSCallback.invoke(returnList);
                    } else {
                        List<FileBean> attachmentList = (ArrayList<FileBean>) attachmentResult.getObject("list",ArrayList.class);
                        returnList.put("code",codeSuccess);
                        returnList.put("data",attachmentList);
                        uniJSCallback.invoke(returnList);
                    }
                } else {
                    if (attachmentCode != null) {
                        List<FileBean> downloadList = (ArrayList<FileBean>) downloadResult.getObject("list",ArrayList.class);
                        returnList.put("code",codeSuccess);
                        returnList.put("data",downloadList);
                        uniJSCallback.invoke(returnList);
                    } else {
                        // 没有错误
                        List<FileBean> attachmentList = (ArrayList<FileBean>) attachmentResult.getObject("list",ArrayList.class);
                        List<FileBean> downloadList = (ArrayList<FileBean>) downloadResult.getObject("list",ArrayList.class);
                        // Download entries come first, followed by the attachment entries, in the
                        // order each scan produced them.
                        downloadList.addAll(attachmentList);
                        returnList.put("code", codeSuccess);
                        returnList.put("data", downloadList);
                        uniJSCallback.invoke(returnList);
                    }
                }
            }
        } else {
            // Paths under Android/data go through the DocumentFile reader instead of java.io.File.
            if (pathStr.contains("/storage/emulated/0/Android/data/")) {
                JSONObject resObj = getAndroidDataDir(pathStr, scanAttachments, maxDeep, minSize, extName);
                code = resObj.getInteger("code");
                // getAndroidDataDir never sets code 0, so any code present here is one of its
                // errors (1 to 4). The error object goes back unchanged.
                if (code != null && code != 0) {
                    // 错误
                    uniJSCallback.invoke(resObj);
                } else {
                    Object listObj = resObj.getObject("list",ArrayList.class);
                    returnList.put("code",codeSuccess);
                    returnList.put("data",listObj);
                    uniJSCallback.invoke(returnList);
                }
            } else {
                File f = new File(pathStr);
                if (f.exists()) {
                    // 判断目录
                    if (f.isDirectory()) {
                        //目录
                        ArrayList<FileBean> fileArrayList = getAllFile(f, maxDeep, minSize, extName);
                        // 返回fileArrayList
                        returnList.put("code",codeSuccess);
                        returnList.put("data",fileArrayList);
                        uniJSCallback.invoke(returnList);
                    } else {
                        // 如果是文件
                        String formatName = "";
                        String name = f.getName();
                        // 文件名
                        if (name.contains(".")) formatName = name.substring(name.lastIndexOf(".") + 1);
                        // The test is strictly greater than minSize. With minSize 500, a 500-byte
                        // file falls through to the empty-list reply.
                        if (f.length() > minSize) { // 只取大于 minSize 的文件
                            // An empty or null filter keeps the file whatever its format. Unlike
                            // getAllFile, an empty array here does not exclude it.
                            if (extName == null || extName.size() <= 0) {
                                List<FileBean> list = new ArrayList<>();
                                FileBean fileBean = new FileBean();
                                fileBean.setPath(f.getAbsolutePath());
                                fileBean.setName(f.getName());
                                fileBean.setFormat(formatName);
                                fileBean.setSize(f.length());
                                list.add(fileBean);
                                returnList.put("code", codeSuccess);
                                returnList.put("data", list);
                                uniJSCallback.invoke(returnList);
                                return;
                            } else {
                                for (Object fileform: extName) {
                                    // The match is an exact, case-sensitive String comparison.
                                    // "PDF" in args does not match a file ending in ".pdf".
                                    if (fileform .equals(formatName)) {
                                        List<FileBean> list = new ArrayList<>();
                                        FileBean fileBean = new FileBean();
                                        fileBean.setPath(f.getAbsolutePath());
                                        fileBean.setName(f.getName());
                                        fileBean.setFormat(formatName);
                                        fileBean.setSize(f.length());
                                        list.add(fileBean);
                                        returnList.put("code",codeSuccess);
                                        returnList.put("data",list);
                                        uniJSCallback.invoke(returnList);
                                        return;
                                    }
                                }
                            }
                        }
                        // Too small or of another format: an empty list.
                        returnList.put("code", codeSuccess);
                        returnList.put("data", new ArrayList<FileBean>());
                        uniJSCallback.invoke(returnList);
                    }
                } else {
                    // 不存在
                    returnList.put("code", 2);
                    returnList.put("message", "目录不存在");
                    uniJSCallback.invoke(returnList);
                }
            }

        }

    }

    /**
     * 获取本地和扩展的sd卡下的所有文件
     */
    private ArrayList<FileBean> getAllFile(File dirPath, Integer maxDeep, Integer minSize, JSONArray extArray) {
        ArrayList<FileBean> fileArrayList = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, for example on an I/O
        // error. That case gives an empty list, not an error.
        File[] files = dirPath.listFiles();

        // 空文件夹直接返回一个空数组
        if (files == null) {
            return fileArrayList;
        }

        // 找到了
        for (File f : files) {
            if (f.isDirectory()) {
                // Depth rules: -1 recurses without limit. 1 keeps only the files directly in
                // dirPath. n above 1 descends n-1 more levels. For example, maxDeep 2 includes
                // root/sub/x.pdf but skips root/sub/deeper/. 0 and other negative values also skip
                // every subfolder.
                if (maxDeep == -1) {//表示遍历所有层级
                    fileArrayList.addAll(getAllFile(f, maxDeep, minSize, extArray));
                } else if (maxDeep > 0) {
                    if (maxDeep == 1) {
                        continue;
                    }
                    fileArrayList.addAll(getAllFile(f, maxDeep - 1, minSize, extArray));
                }
            } else {
                // 文件
                if (f.length() > minSize) {
                    String absolutePath = f.getAbsolutePath();
                    String suffixName = "";
                    int startIndex = absolutePath.lastIndexOf(".") + 1;
                    // The suffix is cut from the whole absolute path. No dot in the file's name
                    // (one in a folder's name does not count) or a trailing dot leaves it empty.
                    if (startIndex > absolutePath.lastIndexOf("/") + 1 && startIndex < absolutePath.length()) {
                        // For example, "/sdcard/docs/report.pdf" gives "pdf". A name ending in a
                        // dot, such as "/sdcard/docs/x.", gives "".
                        suffixName = absolutePath.substring(startIndex, absolutePath.length());
                    }
                    // A null list (args holding an empty string) keeps every format, as UriUtils does.
                    for (Object fileformat: extArray != null ? extArray : Collections.singletonList(suffixName)) {
                        if (fileformat .equals(suffixName)) {
                            FileBean fileBean = new FileBean();
                            // The name is URI-decoded and then loses its last extension when the
                            // dot is not the first character. "a.b.pdf" becomes "a.b", while
                            // ".nomedia" stays whole.
                            String name = Uri.decode(f.getName());
                            if (name.length() > 0 && name.lastIndexOf(".") > 0) {
                                fileBean.setName(name.substring(0,name.lastIndexOf(".")));
                            } else {
                                fileBean.setName(name);
                            }
                            fileBean.setPath(absolutePath);
                            //获取文件的最后修改时间戳
                            fileBean.setLastModified(f.lastModified());
                            //获取文件大小
                            fileBean.setSize(f.length());
                            //获取文件类型
                            fileBean.setFormat(suffixName);
                            fileArrayList.add(fileBean);
                        }
                    }

                }
            }
        }
        return fileArrayList;
    }

    // 具体看返回code
    private JSONObject getAndroidDataDir(String path, Boolean scanAttachments, Integer maxDeep, Integer minSize, JSONArray extArray) {
        JSONObject returnList = new JSONObject();
        try {
            // FileUtils turns the file path into a tree URI so the folder can be reached
            // through DocumentFile. relativePath keeps only the segments below Android/data, and
            // these are used to walk down from the tree root.
            Uri primaryUri = Uri.parse(FileUtils.changeToUri(path));
            DocumentFile rootDir = DocumentFile.fromTreeUri(mWXSDKInstance.getContext(), primaryUri);
            // For example, "/storage/emulated/0/Android/data/pkg/files" becomes "pkg/files", which
            // splits into ["pkg", "files"].
            String relativePath = path.replace("/storage/emulated/0/Android/data/","");
            String[] segments = relativePath.split("/");

            // 根路径
            if (rootDir == null) {
                //目录不存在
                returnList.put("code",3);
                returnList.put("message","目录不存在");
                return returnList;
            } else {
                // 拼接路径
                String s = rootDir.getUri().getPath()
                        .replace("/tree/primary:Android/data/document/primary:", "/storage/emulated/0/");
                if (!s.equals(path)) {
                    for (int i = 0; i < segments.length; i++) {
                        // The walk stops at the first segment that findFile cannot resolve, so the
                        // error does not say which segment was missing.
                        if (rootDir.findFile(segments[i]) == null) {
                            returnList.put("code",4);
                            returnList.put("message","目录或文件不存在:");
                            return returnList;
                        } else {
                            rootDir = rootDir.findFile(segments[i]);
                        }
                    }
                }
            }
            // In attachment mode, rootDir's children are treated as per-account folders. Only
            // their "attachment" subfolders are read, and their lists are concatenated.
            if (scanAttachments) {
                // 微信附件列表
                List<Object> tempList = new ArrayList<>();
                for (int i = 0; i < rootDir.listFiles().length; i++) {
                    // 目录   ../MicroMsg/xxxxxxxxx/
                    DocumentFile accountDir = rootDir.listFiles()[i];
                    // 匹配到xxxxxxxxx
                    if (rootDir.listFiles()[i].getName().matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]+$")) {
                        DocumentFile attachmentDir = accountDir.findFile("attachment");
                        // 匹配到...MicroMsg/xxxxxxxxx/attachment/
                        if (attachmentDir != null && attachmentDir.exists()) {
                            List<FileBean> fileBeans = UriUtils.getDocumentFile(mWXSDKInstance.getContext(), attachmentDir, maxDeep, minSize, extArray);// 传入子目录
                            // Accounts with no matching files add nothing. In this mode an empty
                            // combined list is still a success without a code, unlike the
                            // single-folder branch below.
                            if (fileBeans.toArray().length > 0) {
                                tempList.addAll(fileBeans);
                            }
                        }
                    }
                }
                returnList.put("list", tempList);
                return returnList;

            } else {
                if (rootDir.exists()) {
                    List<FileBean> fileBeans = UriUtils.getDocumentFile(mWXSDKInstance.getContext(), rootDir, maxDeep, minSize, extArray);
                    if (fileBeans.toArray().length > 0) {
                        returnList.put("list", fileBeans);
                        return returnList;
                    } else {
                        // An empty result in single-folder mode counts as an error (code 3). The
                        // empty list is still attached under "data".
                        returnList.put("code",3);
                        returnList.put("message","读取失败：无法读取到数据");
                        returnList.put("data",fileBeans);
                        return returnList;
                    }
                } else {
                    //目录不存在
                    returnList.put("code",2);
                    returnList.put("message","目录或文件不存在");
                    return returnList;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception on this route is reported as code 1, with the exception's localized
            // message appended to the text.
            returnList.put("code",1);
            returnList.put("message","读取失败："+e.getLocalizedMessage());
            return returnList;
        }
    }
}
