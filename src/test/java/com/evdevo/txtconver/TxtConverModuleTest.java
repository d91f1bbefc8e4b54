/*
 * Writes the same two-chapter Chinese text as UTF-8 and as GBK, plus a path where no file is
 * written. It then runs both readAllLines and converThread on each path. A readable file must come
 * back with code 0 and text where every line break is CRLF, followed by a final CRLF. The GBK
 * bytes must decode to the same text as the UTF-8 ones. The missing file must give code 2, a fixed
 * message and an error naming the file.
 */
package com.evdevo.txtconver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
public class TxtConverModuleTest {
    private final List<Object> replies = new ArrayList<>();
    /**
     * Both callback methods record the reply as is; the test casts each one to JSONObject.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) { replies.add(data); }
        public void invokeAndKeepAlive(Object data) { replies.add(data); }
    };

    @Test
    public void converThreadAndReadAllLinesGiveCrlfTextForUtf8AndGbk() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TxtConverModule module = new TxtConverModule();
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(activity);
        // Mixes LF and CRLF endings, to show that both kinds are normalised.
        String text = "第一章 风起云涌\n少年站在山巅，望着远方的城池，心中充满了期待。\r\n第二章 初入江湖\n他背起行囊，踏上了前往京城的道路。";
        // Each entry is both a charset name and the file's stem; "missing" writes no file.
        for (String path : new String[] {"UTF-8", "GBK", "missing"}) {
            File file = new File(activity.getFilesDir(), path + ".book");
            if (!path.equals("missing")) Files.write(file.toPath(), text.getBytes(path));
            for (int threaded = 0; threaded < 2; threaded++) {
                JSONObject options = JSON.parseObject("{path:'" + file + "'}");
                if (threaded == 1) module.converThread(options, callback); else module.readAllLines(options, callback);
                // The latest reply is read right after the call, so this assumes converThread has
                // answered by the time it returns.
                JSONObject reply = (JSONObject) replies.get(replies.size() - 1);
                if (path.equals("missing")) {
                    // Code, message and whether the error names the file are joined into one
                    // string, so a failure shows all three.
                    assertEquals("2 读取失败：无法读取到数据 true", reply.get("code") + " " + reply.get("message") + " " + reply.getString("error").contains(file.getName()));
                } else {
                    // The expected text turns CRLF into LF, then every LF into CRLF, and adds one
                    // more: "A\nB\r\nC" becomes "A\r\nB\r\nC\r\n". The charset and loop index
                    // label a failure.
                    assertEquals(path + threaded, "0" + text.replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n", reply.get("code") + reply.getString("data"));
                }
            }
        }
    }
}
