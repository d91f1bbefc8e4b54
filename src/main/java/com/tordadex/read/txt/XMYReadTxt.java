/*
 * Provides a uni-app module that requests storage access and reads a text file into a string for
 * the JavaScript side. The permission methods store their callback in uniJSCallback, then either
 * answer at once or launch a system dialog or settings screen. That answer arrives later through
 * onRequestPermissionsResult or onActivityResult, matched by request code, and goes to whichever
 * callback was stored last. readAllLines opens the file either directly or, for Android/data
 * paths, through a document tree grant, detects its charset and returns every line; failures go
 * through error(), which adds device details.
 */
package com.tordadex.read.txt;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;
import com.tordadex.epub.json.DocumentUtil;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.UnicodeDetector;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 文件读取插件
 获取文件管理权限
 */
public class XMYReadTxt extends UniModule {

    /**
     * Both permission methods set this and both result handlers read it, so when requests overlap
     * only the latest caller is answered.
     */
    private UniJSCallback uniJSCallback;

    //fileManage权限请求码
    public static final int REQUEST_CODE_FOR_FILE_MANAGE = 41011;
    /**
     * Sent with the document tree picker from checkDataPermission and matched in onActivityResult.
     */
    public static final int REQUEST_CODE_FOR_ANDROID_DATA = 11011;
    /**
     * Used for the runtime read/write request below Android 11 and matched in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 41012;

    /**
     * With isCheck true only the current state is reported; otherwise access is requested and a
     * result handler answers later, so options must carry isCheck.
     */
    @UniJSMethod(uiThread = true)
    public void getFileManagePermission(JSONObject options, UniJSCallback callback) {
        this.uniJSCallback = callback;
        boolean isCheck = options.getBoolean("isCheck");
        if (isCheck) {
            JSONObject data = new JSONObject();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11及以上
                data.put("hasPermission", Environment.isExternalStorageManager());
            } else { //Android 10及以下
                int readPermission = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                int writePermission = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // hasPermission is true only when both read and write are granted.
                data.put("hasPermission", readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
            }

            callback.invoke(data);
            return;
        }

        // Android 11+ uses the all-files access settings screen, whose result comes back through
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11及以上
            checkFileManagerAndroid11();
            return;
        }
        // No callback runs here; onRequestPermissionsResult answers once the dialog closes.
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @UniJSMethod(uiThread = true)
    public void checkDataPermission(JSONObject options, UniJSCallback callback) {
        this.uniJSCallback = callback;
        boolean isCheck = options.getBoolean("isCheck");
        if (isCheck) {
            JSONObject data = new JSONObject();
            data.put("hasPermission", DocumentUtil.isGrant(mWXSDKInstance.getContext()));
            callback.invoke(data);
            return;
        }

        // The tree picker opens only when the grant is missing; an existing grant is reported at
        // once as true.
        if (!DocumentUtil.isGrant(mWXSDKInstance.getContext()))
            DocumentUtil.startForRoot((Activity) mWXSDKInstance.getContext(), REQUEST_CODE_FOR_ANDROID_DATA);
        else {
            JSONObject data = new JSONObject();
            data.put("hasPermission", true);
            callback.invoke(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JSONObject data = new JSONObject();
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first entry decides the answer, which is the write permission given the
            // request order above; an empty array, as on a cancelled request, yields false.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                data.put("hasPermission", true);
            else
                data.put("hasPermission", false);
            uniJSCallback.invoke(data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JSONObject result = new JSONObject();
        switch (requestCode) {
            // The settings screen's result code is ignored and the state is read again after
            // returning. Below Android 11 this request code is never sent, so false is reported.
            case REQUEST_CODE_FOR_FILE_MANAGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //Android 11以上版本
                    if (Environment.isExternalStorageManager())
                        result.put("hasPermission", true);
                    else
                        result.put("hasPermission", false);
                }else{
                    result.put("hasPermission", false);
                }
                uniJSCallback.invoke(result);
                break;
            case REQUEST_CODE_FOR_ANDROID_DATA:
                // 用户取消选择时没有返回数据
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    ContentResolver resolver = mWXSDKInstance.getContext().getContentResolver();
                    // Keeps the grant across restarts, passing on only the read and write bits of
                    // the returned flags.
                    resolver.takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                }
                // The answer comes from the stored grants rather than the picker result, so a
                // cancel still reports true if an earlier grant exists.
                result.put("hasPermission", DocumentUtil.isGrant(mWXSDKInstance.getContext()));
                uniJSCallback.invoke(result);
                break;
            default:
                break;
        }
    }

    /**
     * Tries the per-app all-files settings page first; if starting it throws, falls back to the
     * general list of apps.
     */
    private void checkFileManagerAndroid11(){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse(String.format("package:%s", mWXSDKInstance.getContext().getPackageName())));
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_FOR_FILE_MANAGE);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_FOR_FILE_MANAGE);
        }
    }

    /**
     * Runs off the UI thread and builds the whole file in memory before calling back.
     */
    @UniJSMethod(uiThread = false)
    public void readAllLines(JSONObject params, UniJSCallback callback) {
        String path = params.getString("path");
        // Paths under Android/data are opened through the document tree grant, since newer Android
        // blocks plain file access there.
        Boolean isDataPath = path.contains("/storage/emulated/0/Android/data/");
        // An emui version property containing 2.0 forces the direct file route.
        if (isHarmonyOS().contains("2.0")) {
            isDataPath = false;
        }
        Charset charset = Charset.defaultCharset();
        InputStream in = null;
        try {
            if (isDataPath) {
                Uri uri = Uri.parse(changeToUri(path));
                DocumentFile documentFile = DocumentFile.fromTreeUri(mUniSDKInstance.getContext(), uri);
                String dataFilePath = path.replace("/storage/emulated/0/Android/data/", "");
                String[] parts = dataFilePath.split("/");
                // If the tree URI's document path, mapped back to a storage path, differs from the
                // requested path, the code descends one segment at a time. E.g.
                // "/storage/emulated/0/Android/data/com.x/files/a.txt" gives com.x, files, a.txt,
                // and a segment findFile cannot match is skipped, leaving the current document in
                // place.
                if (!documentFile.getUri().getPath().replace("/tree/primary:Android/data/document/primary:", "/storage/emulated/0/").equals(path)) {
                    for (int i = 0; i < parts.length; i++) {
                        DocumentFile file = documentFile.findFile(parts[i]);
                        if (file != null)
                            documentFile = file;
                    }
                }
                in = mUniSDKInstance.getContext().getContentResolver().openInputStream(documentFile.getUri());
                CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
                detector.add(JChardetFacade.getInstance());
                detector.add(ASCIIDetector.getInstance());
                detector.add(UnicodeDetector.getInstance());
                // On Android 11+ detection is skipped and the platform default charset is kept;
                // below that the charset comes from a file URL rebuilt from the document path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    charset = detector.detectCodepage(new URL("file://" + documentFile.getUri().getPath().replace("/tree/primary:Android/data/document/primary:", "/storage/emulated/0/")));
                }
            } else {
                File file = new File(path);
                in = new FileInputStream(file);
                CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
                detector.add(JChardetFacade.getInstance());
                detector.add(ASCIIDetector.getInstance());
                detector.add(UnicodeDetector.getInstance());
                // The detector reads the file through its own URL, so in is still at its start for
                // the reader below.
                charset = detector.detectCodepage(file.toURI().toURL());
            }
        } catch (Exception e) {
            // Any failure while opening or detecting closes a stream already opened and reports
            // code 2.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            error(callback, 2, e.getMessage());
            return;
        }

        // E.g. a detected GB2312 is read as GBK, US-ASCII is kept, and windows-1252 falls to
        // UTF-16LE.
        try {
            // Big5, GB* and EUC-JP answers are read as GBK; UTF-8, UTF-16 (either byte order),
            // ISO-8859-1 and US-ASCII as detected; any other answer as UTF-16LE.
            if (charset.toString().toLowerCase().startsWith("big5") || charset.toString().toLowerCase().startsWith("gb") || charset.toString().toLowerCase().startsWith("euc-jp"))
                charset = Charset.forName("GBK");
            else if (!(charset.toString().equalsIgnoreCase(StandardCharsets.UTF_8.name()) || charset.toString().equalsIgnoreCase(StandardCharsets.UTF_16.name())
                    || charset.toString().equalsIgnoreCase(StandardCharsets.UTF_16LE.name()) || charset.toString().equalsIgnoreCase(StandardCharsets.UTF_16BE.name())
                    || charset.toString().equalsIgnoreCase(StandardCharsets.ISO_8859_1.name()) || charset.toString().equalsIgnoreCase(StandardCharsets.US_ASCII.name())))
                charset = StandardCharsets.UTF_16LE;
            // The charset is looked up again by its name before decoding.
            BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName(charset.name())));
            StringBuffer sb = new StringBuffer();
            String str = null;
            while ((str = br.readLine()) != null) {
                // Each line ends with CRLF whatever the file used, including the last one; an
                // empty file yields an empty string.
                sb.append(str + "\r\n");
            }

            br.close();
            in.close();
            JSONObject data = new JSONObject();
            // Code 0 marks success; failures use 2 for opening or detection and 3 for reading,
            // unless error() substitutes 28.
            data.put("code", 0);
            data.put("data", sb.toString());
            callback.invoke(data);
        } catch (IOException e) {
            e.printStackTrace();
            error(callback, 3, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up a vendor build class by reflection and returns its getOsBrand value as text; a
     * missing class or method, or any error thrown, gives null.
     */
    private static String getOsBrand() {
        String rom = null;
        try {
            Class<?> c = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = c.getMethod("getOsBrand").invoke(c);
            if (osBrand == null) {
                return null;
            }
            rom = osBrand.toString();
        } catch (Throwable e) {
        }
        return rom;
    }
    /**
     * The failure payload holds the given code, or 28 when the device reports API 28 with
     * manufacturer HarmonyOS. It adds the API level, manufacturer, emui property, kernel version
     * and OS brand for diagnosis, plus a fixed message and the exception text.
     */
    private void error(UniJSCallback callback, Integer code, String message) {
        JSONObject data = new JSONObject();
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P && "HarmonyOS".equals(Build.MANUFACTURER)){
            data.put("code", 28);
        }else{
            data.put("code", code);
        }
        data.put("api", Build.VERSION.SDK_INT);
        data.put("os", Build.MANUFACTURER);
        data.put("os2", isHarmonyOS());
        data.put("os3",System.getProperty("os.version"));
        data.put("os4",getOsBrand());
        data.put("message", "读取失败：无法读取到数据");
        data.put("error", message);
        callback.invoke(data);
    }
    /**
     * Reads the ro.build.version.emui system property by reflection on
     * SystemProperties.get(String); any reflection failure returns an empty string.
     */
    public static String isHarmonyOS() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            return (String) get.invoke(null, "ro.build.version.emui");
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Builds the document URI for a storage path: a trailing slash is dropped, the
     * /storage/emulated/0/ prefix removed and each / encoded as %2F. E.g.
     * "/storage/emulated/0/Android/data/com.x/a.txt" becomes the fixed prefix followed by
     * Android%2Fdata%2Fcom.x%2Fa.txt. No other characters are encoded.
     */
    private String changeToUri(String path) {
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        path = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A" + path.replace("/storage/emulated/0/", "").replace("/", "%2F");
        return path;
    }
}
