/*
 * Builds a code/msg/data JSON envelope that carries a string payload, and picks the directory used
 * for cached files.
 */
package com.evdevo.elfspeak.config;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

public class CommonUtils {


    public static JSONObject buildResponse(String data, String errMessage, Integer code) {
        JSONObject resp = new JSONObject();
        resp.put("code", code);
        resp.put("msg", errMessage);
        resp.put("data", data);

        return resp;
    }




    /**
     * The external cache is chosen when storage is mounted or is not removable; otherwise the
     * internal cache is used. The returned path has no trailing slash, so callers add one, as in
     * "/voices/".
     */
    public static String getCacheDirPath(Context context) {
        File cacheDir;

        // 检查外部存储是否可用
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {

            // 外部存储可用
            cacheDir = context.getExternalCacheDir();
        } else {

            // 外部存储不可用，使用内部缓存目录
            cacheDir = context.getCacheDir();
        }
        return cacheDir.getPath();
    }
}
