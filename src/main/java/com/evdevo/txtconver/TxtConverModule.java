/*
 * uni-app native module whose JS methods read a whole text file in its detected charset. They
 * return the text through the callback as code 0 plus data, then delete .txt files in the app's
 * cache directories. converThread reads lines on the calling thread and hands each one to a pool
 * task, which stores it under its line index in a shared map; the lines are then joined in index
 * order. readAllLines simply reads sequentially. Failures go through error(), which reports a
 * numeric code together with device details.
 */
package com.evdevo.txtconver;

import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TxtConverModule extends UniModule {

    private static final String  TAG = "xxxxxxxx";


    @UniJSMethod(uiThread = false)
    public void converThread(JSONObject options, UniJSCallback callback) {
        //读取txt文件
        String path = options.getString("path");
        try {
            File file = new File(path);
            // Charset detection opens and closes the file on its own, so the file is read twice:
            // once to detect the charset, once for the content.
            String encoding = detectEncoding(file);


            ExecutorService executor = null;


            //根据文件大小， 确定线程池中线程的数量
            int poolSize = calculateThreadPoolSize(file);
            Log.d(TAG, "pool: "+poolSize);



            // Keys are 0-based line numbers. A concurrent map is used because several pool threads
            // write to it at once.
            ConcurrentHashMap<Integer, String> lines = new ConcurrentHashMap<>();
            AtomicReference<Throwable> throwableRef = new AtomicReference<>();
            executor = Executors.newFixedThreadPool(poolSize);
            ExecutorCompletionService<Void> executorCompletionService = new ExecutorCompletionService<>(executor);

            Lock lock = new ReentrantLock();
            BufferedReader br =null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file),encoding));
                String line = null;

                // Each task captures its own finalIndex copy, so later increments do not change
                // the key that task writes.
                final int[] index = {0};

                while ((line = br.readLine()) != null) {
                    int finalIndex = index[0];
                    String finalLine = line;
                    // Tasks only store lines; the reading stays on this thread. Line order is
                    // therefore fixed by the index, not by the order in which tasks complete.
                    executorCompletionService.submit(() -> {
                        try {
                            lock.lock();
                            //使用map方式，可以对文件顺序进行排序
                            lines.put(finalIndex, finalLine);
                        } catch (Exception ex) {
                            throwableRef.set(ex);
                        } finally {
                            lock.unlock();
                        }
                        return null;
                    });

                    index[0]++;

                }
            } catch (IOException e) {
                throwableRef.set(e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        throwableRef.set(e);
                    }
                }
                // shutdown accepts no new tasks but lets queued ones run; awaitTermination then
                // waits for them.
                executor.shutdown();
                try {
                    // Lines still unstored after 8 s fail the call instead of giving a short text.
                    if (!executor.awaitTermination(8, TimeUnit.SECONDS)) {
                        throwableRef.set(new TimeoutException("读取超时"));
                    }
                } catch (InterruptedException e) {
                    throwableRef.set(e);
                }
            }


            //判断线程中是否又异常情况, 有就抛出异常
            if (throwableRef.get() != null) {
                Throwable throwable = throwableRef.get();
                throwable.printStackTrace();
                throw new RuntimeException("发生了异常: " + throwable.getMessage());
            }

            //合并文件行
            StringBuilder sb = new StringBuilder();
            // This relies on the keys running from 0 without gaps. For 3 lines the keys are 0, 1
            // and 2. Every line gets \r\n, including the last one.
            for (int i = 0; i < lines.size(); i++) {
                sb.append(lines.get(i)).append("\r\n");
            }

            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("data",  sb.toString());
            callback.invoke(res);

            // Runs after the callback has been invoked. If the file just read is a top-level .txt
            // in a cache directory, it is deleted too.
            clearAllCache();

        } catch (Exception ex) {
            log("readAllLines22: "+ex.getMessage());
            error(callback,2,ex.getMessage());
        } catch (Throwable t){
            log("readAllLines33: "+t.getMessage());
            error(callback,3,t.getMessage());
        }
    }


    private static int calculateThreadPoolSize(File file) {
        long fileSize = file.length();
        long singleThreadFileSize = 5 * 1024 * 1024; // 5MB per thread
        int maxThreads = Runtime.getRuntime().availableProcessors();
        int minThreads = 1;

        // Integer division by 5 MB: a 3 MB file gives 0, which is then raised to 1. A 100 MB file
        // gives 20, which is capped at the core count.
        int numThreads = Math.min(maxThreads, (int) (fileSize / singleThreadFileSize));
        numThreads = Math.max(numThreads, minThreads);

        return numThreads;
    }


    /**
     * Single-threaded counterpart of converThread. It gives the same result format and the same
     * error codes.
     */
    @UniJSMethod(uiThread = false)
    public void readAllLines(JSONObject options, UniJSCallback callback) {
        //读取txt文件
        String path = options.getString("path");
        BufferedReader br = null;
        try {
            File file = new File(path);
            String encoding = detectEncoding(file);
            Log.d(TAG, "encoding: "+ encoding);

            br = new BufferedReader(new InputStreamReader(new FileInputStream(file),encoding));
            String line = null;

            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                sb.append(line + "\r\n");
            }
            br.close();

            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("data",  sb.toString());
            callback.invoke(res);

            clearAllCache();

        } catch (Exception ex) {
            Log.d(TAG, "readAllLines22: "+ex.getMessage());
            error(callback,2,ex.getMessage());
        } catch (Throwable t){
            Log.d(TAG, "readAllLines33: "+t.getMessage());
            error(callback,3,t.getMessage());
        } finally {
            // A failed read still closes the file; after a successful one this does nothing.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.d(TAG, "readAllLines44: "+e.getMessage());
                }
            }
        }
    }

    /**
     * ICU guesses the charset from the start of the stream; the input filter ignores markup tags.
     * Failures leave as unchecked throws to the caller's catch; the file is closed either way.
     */
    private String detectEncoding(File file) {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            CharsetDetector charsetDetector = new CharsetDetector();
            // ICU requires a stream that supports mark and reset, which is why the file stream is
            // wrapped in a BufferedInputStream.
            charsetDetector.setText(bis);
            charsetDetector.enableInputFilter(true);
            CharsetMatch cm = charsetDetector.detect();


            String encoding = cm.getName();
            // 重置流指针
            bis.reset();

            return encoding;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown unchanged even if it
     * is checked. The RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Deletes only top-level files whose names end in .txt, first in the internal cache directory
     * and then in the external one. Subdirectories are not searched. deleteOnExit also registers
     * each path for deletion when the VM exits.
     */
    private void clearAllCache(){

        //获取目录下所有文件
        File cacheDir = mWXSDKInstance.getContext().getCacheDir();
        // listFiles returns null if the directory is missing or cannot be read, so the null check
        // skips the loop.
        File[] cacheFiles = cacheDir.listFiles();
        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                if (file.getName().endsWith(".txt")) {
                    Log.d(TAG, "clearAllcache: "+file);
                    file.delete();
                    file.deleteOnExit();
                }
            }
        }
        File externalCacheDir = mWXSDKInstance.getContext().getExternalCacheDir();

        // getExternalCacheDir returns null when external storage is unavailable.
        if (externalCacheDir != null) {
            File[] externalCacheFiles = externalCacheDir.listFiles();
            if (externalCacheFiles != null) {
                for (File file : externalCacheFiles) {
                    if (file.getName().endsWith(".txt")) {
                        Log.d(TAG, "clearAllcache: "+file);
                        file.delete();
                        file.deleteOnExit();
                    }
                }
            }
        }



    }
    private void error(UniJSCallback callback, Integer code, String message) {
        JSONObject res = new JSONObject();
        // On API 28, when the manufacturer string equals HarmonyOS exactly, code 28 replaces the
        // code passed in.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P && "HarmonyOS".equals(Build.MANUFACTURER)){
            res.put("code", 28);
        }else {
            res.put("code", code);
        }
        // The device fields are added alongside the code so the JS side can see the platform
        // details of a failed read.
        res.put("api", Build.VERSION.SDK_INT);
        res.put("os", Build.MANUFACTURER);
        res.put("os2", isHarmonyOS());
        res.put("os3", System.getProperty("os.version"));
        res.put("os4", getOsBrand());



        res.put("message","读取失败：无法读取到数据");
        res.put("error",message);
        callback.invoke(res);
    }




    //获取系统品牌
    private static String getOsBrand() {
        try {
            // Any reflection failure, including a missing class, falls through to return null.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return osBrand != null ? osBrand.toString() : null;
        } catch (Throwable e) {
        }
        return null;
    }
    public static String isHarmonyOS() {
        try {
            // Returns the raw property string rather than a boolean, or an empty string when the
            // reflection fails.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            return (String) (get.invoke(null, "ro.build.version.emui"));
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 统一封装打印日志的方法
     */
    private void log(String msg){
        // Splits multi-line messages so each line is logged separately. Each line is prefixed with
        // line plus its 1-based number and no separator, for example line1.
        String[] split = msg.split("\r\n");
        for (int i = 0; i < split.length; i++) {
            Log.i(TAG, "line"+(i+1)+split[i]);
        }
    }
}
