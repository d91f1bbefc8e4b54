/*
 * Drives the module's readAllLines through a page bridge and checks the reply it sends back for
 * each case. Each case row gives an optional charset, a path and the expected reply. When a
 * charset is given, the same Chinese sample is first written in that charset, so one run covers
 * UTF-8, GBK and UTF-16 decoding, a file under the shared storage's Android/data tree and a path
 * with no file. Every reply lands in the shared list through the callback, and only the newest one
 * is compared.
 */
package com.tordadex.read.txt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.externalstorage.ExternalStorageProvider;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMYReadTxtTest {
    /**
     * Collects every payload the module hands to the callback, kept alive or not, in call order;
     * the loop reads only the last entry.
     */
    private final List<Object> replies = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) { replies.add(data); }
        public void invokeAndKeepAlive(Object data) { replies.add(data); }
    };

    @Test
    public void readAllLinesReadsPlainAndAndroidDataPaths() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers ExternalStorageProvider under its own authority in the test's content resolver
        // before the Android/data case runs.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        XMYReadTxt module = new XMYReadTxt();
        // Both instance fields point at one page instance built on the started activity, so
        // whichever field the module reads sees that activity.
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(activity);
        String text = "第一章 风起云涌\n少年站在山巅，望着远方的城池，心中充满了期待。\n第二章 初入江湖\n他背起行囊，踏上了前往京城的道路。";
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.demo.reader/files/book.txt");
        data.getParentFile().mkdirs();
        // Mixed endings on purpose: both the \n and the \r\n line come back ended by exactly one
        // CRLF, as the expected reply for this path shows.
        Files.write(data.toPath(), "Chapter 1\nIt was a dark night.\r\n".getBytes("UTF-8"));
        // Each row is charset (null means the loop writes no file), path, then expected code
        // followed by data or message; UTF-16 output keeps a leading U+FEFF because Java's UTF-16
        // encoder writes a byte-order mark.
        String[][] cases = {
            {"UTF-8", activity.getFilesDir() + "/utf8.txt", "0" + text.replace("\n", "\r\n") + "\r\n"},
            {"GBK", activity.getFilesDir() + "/gbk.txt", "0" + text.replace("\n", "\r\n") + "\r\n"},
            {"UTF-16", activity.getFilesDir() + "/utf16.txt", "0\uFEFF" + text.replace("\n", "\r\n") + "\r\n"},
            {null, "/storage/emulated/0/Android/data/com.demo.reader/files/book.txt", "0Chapter 1\r\nIt was a dark night.\r\n"},
            {null, activity.getFilesDir() + "/missing.txt", "2读取失败：无法读取到数据"}};
        for (String[] c : cases) {
            if (c[0] != null) Files.write(new File(c[1]).toPath(), text.getBytes(c[0]));
            module.readAllLines(JSON.parseObject("{path:'" + c[1] + "'}"), callback);
            JSONObject reply = (JSONObject) replies.get(replies.size() - 1);
            // The path is the failure message; the compared string is the code followed by data on
            // success or message otherwise, e.g. 0 then the CRLF-joined text, or 2 then the error
            // text.
            assertEquals(c[1], c[2], reply.get("code") + reply.getString(reply.containsKey("data") ? "data" : "message"));
        }
    }
}
