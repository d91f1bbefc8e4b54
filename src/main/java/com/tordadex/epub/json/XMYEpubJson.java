/*
 * Bridges a uni-app page to Android storage permissions and to reading e-book files. The
 * permission methods store the JS callback in a field and either answer at once or start a system
 * request. The answer then arrives in onRequestPermissionsResult or onActivityResult, keyed by
 * request code, and goes back as {hasPermission}. EpubToJson opens the file through java.io.File
 * or through a document-tree URI built by changeToUri. It parses the book with epublib on a worker
 * thread and replies with {code, data, message}, where data holds name, menu and list; failures go
 * through error with code 1.
 */
package com.tordadex.epub.json;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.util.StringUtil;

import org.jsoup.Jsoup;

/**
 * Each request code tags one system flow, so the two result callbacks can tell which answer
 * belongs to which request; codes not listed here fall to the default branches and are ignored.
 */
public class XMYEpubJson extends UniModule {

    //data目录下的文件管理请求码
    public static final int REQUEST_CODE_FOR_ANDROID_DATA = 11011;
    //sd卡下的文件管理请求码
    public static final int REQUEST_CODE_FOR_FILE_MANAGE = 41011;
    //文件读写权限请求码
    public static final int PERMISSION_REQUEST_CODE = 41012;

    /**
     * Callback of the most recent permission call, kept so the asynchronous result methods can
     * reply later; a newer permission call overwrites it, so only the latest caller receives the
     * pending result. EpubToJson uses its parameter, not this field.
     */
    private UniJSCallback uniJSCallback;

    /**
     * 触发文件管理权限
     */
    @UniJSMethod(uiThread = true)
    public void getFileManagePermission(JSONObject options, UniJSCallback uniJSCallback) {
        this.uniJSCallback = uniJSCallback;
        // isCheck true only reports the current state; false starts a request whose outcome
        // arrives later through the stored callback.
        boolean isCheck  = options.getBoolean("isCheck");
        if(isCheck){
            //检查权限
            JSONObject jsonObject = new JSONObject();
            // From Android 11 (API 30) the all-files access switch decides; below it, both runtime
            // read and write permissions must be granted for true.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                //判断安卓版本，安卓11及以上
                jsonObject.put("hasPermission", Environment.isExternalStorageManager());
            }else{
                //判断安卓版本，安卓11以下
                int checkReadPermission = ContextCompat.checkSelfPermission(
                        mWXSDKInstance.getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                );
                int checkWritePermission = ContextCompat.checkSelfPermission(
                        mWXSDKInstance.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );

                if(checkReadPermission != PackageManager.PERMISSION_GRANTED || checkWritePermission != PackageManager.PERMISSION_GRANTED){
                    //没有权限
                    jsonObject.put("hasPermission", false);
                }else{
                    //有权限
                    jsonObject.put("hasPermission", true);
                }
            }
            uniJSCallback.invoke(jsonObject);
        }else{
            //触发权限
            //Android11及以后的版本需要all files access permission权限
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                try {
                    // The first intent opens the all-files access page for this package only,
                    // which is why the package name is put into the data URI as "package:<name>".
                    // If starting it throws, the catch opens the general all-files access list
                    // instead.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(Uri.parse(String.format("package:%s",mWXSDKInstance.getContext().getPackageName())));
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE_FOR_FILE_MANAGE);
                }catch (Exception e){
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE_FOR_FILE_MANAGE);
                }
            }else{
                // Below Android 11, when isHarmonyOs is true a vendor settings screen is started
                // with REQUEST_CODE_FOR_FILE_MANAGE; otherwise the standard runtime dialog is
                // shown and its answer comes through onRequestPermissionsResult.
                if(isHarmonyOs()){
                    Intent intent = new Intent();
                    intent.setAction("com.huawei.systemmanager.action.ACCESS_INTERFACE");
                    intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE_FOR_FILE_MANAGE);
                }else{
                    ActivityCompat.requestPermissions(
                            (Activity) mWXSDKInstance.getContext(),
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            PERMISSION_REQUEST_CODE
                    );
                }
            }
        }
    }

    /**
     * 是否为鸿蒙系统
     */
    private boolean isHarmonyOs() {
        // Probes the runtime by loading a class by name; only a ClassNotFoundException yields
        // false.
        try {
            Class.forName("ohos.system.OsConstants");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 触发data目录下的文件管理权限
     */
    @UniJSMethod(uiThread = true)
    public void checkDataPermission(JSONObject options, UniJSCallback uniJSCallback){
        this.uniJSCallback = uniJSCallback;
        boolean isCheck  = options.getBoolean("isCheck");

        // Reports DocumentUtil.isGrant directly when only checking.
        if(isCheck){
            //检查权限
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hasPermission", DocumentUtil.isGrant(mWXSDKInstance.getContext()));
            uniJSCallback.invoke(jsonObject);
        }else{
            // When not yet granted, DocumentUtil.startForRoot is started with
            // REQUEST_CODE_FOR_ANDROID_DATA and the reply comes from onActivityResult; when
            // already granted, it answers true at once without launching anything.
            if(!DocumentUtil.isGrant(mWXSDKInstance.getContext()))DocumentUtil.startForRoot((Activity) mWXSDKInstance.getContext(), REQUEST_CODE_FOR_ANDROID_DATA);
            else{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hasPermission", true);
                uniJSCallback.invoke(jsonObject);
            }
        }
    }

    /**
     * 需重写onRequestPermissionsResult方法，监听权限的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JSONObject jsonObject = new JSONObject();

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only the first result is read. Since WRITE_EXTERNAL_STORAGE is listed first in
                // the request, this reflects the write permission alone. An interrupted request
                // delivers no results and reads as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    jsonObject.put("hasPermission", true);
                } else {
                    jsonObject.put("hasPermission", false);
                }
                uniJSCallback.invoke(jsonObject);
                break;
            default:
                break;
        }
    }

    /**
     * 重写onActivityResult，接收用户操作
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JSONObject jsonObject = new JSONObject();

        switch (requestCode) {
            case REQUEST_CODE_FOR_ANDROID_DATA:
                //获取用户选择文件夹的Uri，用户取消时为空
                Uri uri = data != null ? data.getData() : null;
                if (uri != null) {
                    //保存授权外部存储权限信息
                    ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();
                    // Persisting the grant keeps access to the picked tree across app restarts.
                    // The flags are masked to the read and write bits because only those can be
                    // persisted.
                    contentResolver.takePersistableUriPermission(
                            uri,
                            data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    );
                }
                // Reports DocumentUtil.isGrant rather than whether a URI came back, so a cancelled
                // choice still reports any grant held from before.
                jsonObject.put("hasPermission", DocumentUtil.isGrant(mWXSDKInstance.getContext()));
                uniJSCallback.invoke(jsonObject);
                break;
            case REQUEST_CODE_FOR_FILE_MANAGE:
                //Android11及以后的版本判断是否开启权限
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    // The result code of the settings screen is not read; the switch state is
                    // checked again instead.
                    if(Environment.isExternalStorageManager()){
                        //文件管理权限已打开
                        jsonObject.put("hasPermission", true);
                    }else{
                        //文件管理权限未打开
                        jsonObject.put("hasPermission", false);
                    }
                }else{
                    // Below Android 11 this branch always reports false, whatever the user did on
                    // the screen that was opened.
                    jsonObject.put("hasPermission", false);
                }
                uniJSCallback.invoke(jsonObject);
                break;
            default:
                break;
        }
    }

    /**
     * 读取epub文件，返回书名、目录和各章节的内容
     */
    @UniJSMethod(uiThread = false)
    public void EpubToJson(JSONObject options, UniJSCallback uniJSCallback) {

        String path = options.getString("path");

        InputStream inputStream = null;

        // Paths inside the shared Android/data directory are opened through a document-tree URI;
        // all other paths go through java.io.File.
        Boolean isDataPath = path.contains("/storage/emulated/0/Android/data/");
        try {
            if(isDataPath){
                // Relative segments for the tree walk, e.g.
                // "/storage/emulated/0/Android/data/pkg/files/a.epub" gives ["pkg", "files",
                // "a.epub"].
                final String filePath = path.replace("/storage/emulated/0/Android/data/", "");
                String[] segments = filePath.split("/");

                DocumentFile documentFile = DocumentFile.fromTreeUri(mUniSDKInstance.getContext(), Uri.parse(this.changeToUri(path)));

                // The path of the document URI, with its tree prefix mapped back to the storage
                // root, is compared with the requested path. Only if they differ are the segments
                // walked from the current node; a segment that is not found is skipped and leaves
                // the node where it was.
                if(!documentFile.getUri().getPath().replace("/tree/primary:Android/data/document/primary:", "/storage/emulated/0/").equals(path)){
                    for(int i=0;i<segments.length;i++){
                        if(documentFile.findFile(segments[i]) != null){
                            documentFile = documentFile.findFile(segments[i]);
                        }
                    }
                }

                // A node that resolves to a directory, or to no existing file, goes to error.
                if(documentFile.exists() && documentFile.isFile()) inputStream = mUniSDKInstance.getContext().getContentResolver().openInputStream(documentFile.getUri());
                else{
                    //文件不存在或未找到
                    this.error(uniJSCallback);
                    return;
                }
            } else {
                File file = new File(path);

                if(file.exists() && file.isFile()) inputStream = new FileInputStream(file);
                else{
                    //文件不存在或未找到
                    this.error(uniJSCallback);
                    return;
                }
            }

            // ContentResolver.openInputStream may return null, so a null stream is treated as
            // unreadable too.
            if(inputStream == null){
                //其他原因无法读取
                this.error(uniJSCallback);
                return;
            }
        } catch (Exception e) {
            //其他原因无法读取
            this.error(uniJSCallback);
            return;
        }

        try {
            // A single-thread pool created per call. It is shut down in the finally below whether
            // the parse succeeds or fails.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            // The lambda can only capture an effectively final variable, hence this copy of the
            // stream.
            final InputStream epubStream = inputStream;

            CompletableFuture<JSONObject> future = CompletableFuture.supplyAsync(() -> {

                JSONObject bookJson = new JSONObject();
                // Files ending in .mobi, .azw, .azw3 or .azw4 skip parsing, so the reply is still
                // code 0 but with an empty data object.
                if (!(path.endsWith(".mobi") || path.endsWith(".azw") ||path.endsWith(".azw3") ||path.endsWith(".azw4"))) {
                    EpubReader epubReader = new EpubReader();
                    Book book = null;

                    try {
                        book = epubReader.readEpub(epubStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    List<JSONObject> menus = new ArrayList<>();
                    List<JSONObject> jsonWordsLists = new ArrayList<>();

                    List<TOCReference> tocReferences = book.getTableOfContents().getTocReferences();
                    List<String> titles = book.getMetadata().getTitles();
                    // The book name is the first metadata title.
                    bookJson.put("name", titles.get(0));

                    // Only two levels of the table of contents are read. A parent with children
                    // adds no entry of its own; each child becomes "child(parent)" in menu and
                    // plain "child" in list. For example, parent "Part 1" with child "Ch 1" gives
                    // zname "Ch 1(Part 1)" and title "Ch 1". Every entry adds one item to both
                    // menus and jsonWordsLists, so index i in menu matches index i in list.
                    for(TOCReference tocReference : tocReferences) {
                        // menus
                        if(tocReference.getChildren().size() > 0) {
                            List<TOCReference> childTocReferences = tocReference.getChildren();
                            String parentTitle = tocReference.getTitle();

                            for(TOCReference childTocReference : childTocReferences) {
                                JSONObject menu = new JSONObject();
                                menu.put("zname", childTocReference.getTitle()+"("+parentTitle+")");
                                menus.add(menu);
                                // list
                                JSONObject jsonWordsList = new JSONObject();
                                jsonWordsList.put("title", childTocReference.getTitle());

                                InputStream chapterStream = null;

                                try {
                                    chapterStream = childTocReference.getResource().getInputStream();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // No charset is given, so the platform default is used, which on
                                // Android is UTF-8.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(chapterStream));
                                String line = null;
                                List<String> words = new ArrayList<>();
                                while (true) {
                                    try {
                                        if (!((line = reader.readLine()) != null)) break;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if(!StringUtil.isEmpty(line)){
                                        // Each line is parsed on its own and reduced to its
                                        // visible text, so markup that spans several lines is
                                        // handled one piece at a time.
                                        String text = Jsoup.parse(line).text();

                                        if(text == null || text.length() <= 0) {
                                            continue;
                                        }

                                        if(text == null || text.length() <= 0) {
                                            continue;
                                        }

                                        // A line whose only text is the byte-order mark U+FEFF is
                                        // dropped.
                                        if(text.equals("\uFEFF")) {
                                            continue;
                                        }
                                        // Splitting on whitespace runs can yield an empty first
                                        // element when the text starts with whitespace; the length
                                        // check drops it. For example, " Hello  big world" gives
                                        // ["Hello", "big", "world"].
                                        for (String str : text.split("\\s+")) {
                                            if(str != null && str.length() > 0) words.add(str);
                                        }
                                    }
                                }

                                jsonWordsList.put("content", words);
                                jsonWordsLists.add(jsonWordsList);
                            }
                        } else {
                            JSONObject menu = new JSONObject();
                            menu.put("zname", tocReference.getTitle());
                            menus.add(menu);
                            // list
                            JSONObject jsonWordsList = new JSONObject();
                            jsonWordsList.put("title", tocReference.getTitle());

                            InputStream chapterStream = null;

                            try {
                                chapterStream = tocReference.getResource().getInputStream();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Same extraction as for child entries, applied to a top-level entry
                            // that has no children.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(chapterStream));
                            String line = null;
                            List<String> words = new ArrayList<>();
                            while (true) {
                                try {
                                    if (!((line = reader.readLine()) != null)) break;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if(!StringUtil.isEmpty(line)){
                                    String text = Jsoup.parse(line).text();

                                    if(text == null || text.length() <= 0) {
                                        continue;
                                    }

                                    if(text == null || text.length() <= 0) {
                                        continue;
                                    }

                                    if(text.equals("\uFEFF")) {
                                        continue;
                                    }
                                    for (String str : text.split("\\s+")) {
                                        if(str != null && str.length() > 0) words.add(str);
                                    }
                                }
                            }

                            jsonWordsList.put("content", words);
                            jsonWordsLists.add(jsonWordsList);
                        }
                    }

                    bookJson.put("menu", menus);
                    bookJson.put("list", jsonWordsLists);
                }

                return bookJson;
            },executor);

            try {
                // join blocks this non-UI thread until parsing ends; any exception thrown inside
                // the lambda arrives wrapped in CompletionException and is turned into the error
                // reply.
                JSONObject json = future.join();

                JSONObject res = new JSONObject();
                res.put("code", 0);
                res.put("data", json);
                res.put("message", "读取完成");

                uniJSCallback.invoke(res);
            } catch (CompletionException e) {
                e.printStackTrace();
                this.error(uniJSCallback);
            } finally {
                executor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.error(uniJSCallback);
            return;
        } finally {
            // The stream is closed only after join has returned, so the worker has finished
            // reading it before it is closed.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Failure reply shared by every error path; code 1 tells the page apart from the success code
     * 0.
     */
    private void error(UniJSCallback uniJSCallback){
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("code", 1);
        jsonObject.put("message", "读取失败：无法读取到数据");

        uniJSCallback.invoke(jsonObject);
    }

    /**
     * Maps a storage path to a document URI under the Android/data tree. A trailing slash is
     * removed, the "/storage/emulated/0/" root is stripped, and every "/" becomes "%2F". For
     * example, "/storage/emulated/0/Android/data/pkg/a.epub" becomes the prefix followed by
     * "Android%2Fdata%2Fpkg%2Fa.epub".
     */
    private String changeToUri(String urlPath){
        String path = null;
        String urlPrefix = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A";
        if(urlPath.endsWith("/")) path = urlPath.substring(0,urlPath.length() - 1);
        else path = urlPath;

        String filePath = path.replace("/storage/emulated/0/", "");

        String end = filePath.replace("/", "%2F");
        return urlPrefix + end;
    }
}
