/*
 * Drives XMYReadFile.getFileList over files made under Robolectric's external storage. The
 * external-storage and media content providers are registered, so queries through them can answer.
 * getFileList answers through the callback, possibly later, so list() idles the main looper until
 * a reply arrives and then consumes it. The tests check type 1, type 2, other types, error codes,
 * the size format under a comma-decimal locale, and updateMedia with a scanner shadow that
 * completes at once.
 */
package com.example.xmy_read_file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class XMYReadFileTest {
    /**
     * A literal path prefix, separate from storage; type 2 results are expected under
     * /storage/emulated/0 whatever Environment reports.
     */
    private static final String DATA = "/storage/emulated/0/Android/data/";
    private final List<Object> replies = new ArrayList<>();
    /**
     * Replies are kept raw, since getFileList and updateMedia reply with different kinds of
     * object.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) { replies.add(data); }
        public void invokeAndKeepAlive(Object data) { replies.add(data); }
    };
    private final XMYReadFile module = new XMYReadFile();
    private final String storage = Environment.getExternalStorageDirectory().getPath();

    /** The device's media scanner answers each scanned path; Robolectric's only records it. */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
            // Each path is answered synchronously with a file URI, so updateMedia replies before
            // returning.
            for (String path : paths) listener.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(activity);
        // Registers the providers that resolve the external-storage documents and media store
        // authorities.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private void make(int size, String... paths) throws Exception {
        for (String path : paths) {
            File file = new File(storage, path);
            // Creates missing parent folders; each file holds size zero bytes.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[size]);
        }
    }

    /** Calls getFileList with minSize 500; args is the inside of the JSON array. */
    private JSONObject list(Object type, int maxDeep, String args, String path) {
        // type is inserted without quotes, so a string type must bring its own, as in "'all'"; the
        // path is quoted here.
        module.getFileList(JSON.parseObject("{type:" + type + ",minSize:500,maxDeep:" + maxDeep + ",args:[" + args + "],path:'" + path + "'}"), callback);
        // Polls for up to 10 s of wall-clock time, idling the main looper so replies posted there
        // are delivered; if none comes, remove(0) throws.
        for (long end = System.currentTimeMillis() + 10000; replies.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // remove(0) consumes this call's reply, and the JSON round trip turns any reply object
        // into a JSONObject.
        return JSON.parseObject(JSON.toJSONString(replies.remove(0)));
    }

    /** A reply's files by path. */
    private static TreeMap<String, JSONObject> files(JSONObject reply) {
        TreeMap<String, JSONObject> files = new TreeMap<>();
        // Keyed by path in a TreeMap, so assertions compare sorted paths whatever order the module
        // returns.
        for (Object bean : reply.getJSONArray("data")) files.put(((JSONObject) bean).getString("path"), (JSONObject) bean);
        return files;
    }

    private static String describe(JSONObject bean) {
        return bean.getString("name") + " " + bean.getString("format") + " " + bean.getLongValue("size");
    }

    @Test
    public void type1ScansTheMediaStoreByArgsSizeAndPath() throws Exception {
        // 600 bytes passes minSize 500, and 100 bytes does not.
        make(600, "Download/a.pdf", "Download/b.txt", "Download/c.mp3", "Download/d.xyz", "Music/e.pdf");
        make(100, "Download/small.pdf");
        TreeMap<String, JSONObject> files = files(list(1, -1, "'.pdf','.txt','.xyz'", storage + "/Download"));
        // Only a.pdf and b.txt come back. c.mp3 is not in args, e.pdf lies outside the path and
        // small.pdf is under minSize; d.xyz is absent too, although .xyz is in args.
        assertEquals("[" + storage + "/Download/a.pdf, " + storage + "/Download/b.txt]", files.keySet().toString());
        JSONObject pdf = files.firstEntry().getValue();
        // The name drops the extension, and the format has no dot.
        assertEquals("a pdf 600", describe(pdf));
        // lastModified comes back truncated to whole seconds: 1234567 ms would be reported as
        // 1234000.
        assertEquals(new File(storage, "Download/a.pdf").lastModified() / 1000 * 1000, pdf.getLongValue("lastModified"));
    }

    @Test
    public void type2ReadsWeChatFoldersAndAnAndroidDataPathThroughTheTree() throws Exception {
        String mm = "Android/data/com.tencent.mm/MicroMsg/";
        make(600, mm + "Download/w1.pdf", mm + "a1b2c3/attachment/w2.pdf", mm + "a1b2c3/attachment/sub/w3.pdf",
                mm + "a1b2c3/attachment/w4.doc", mm + "abcdef/attachment/w5.pdf", "Android/data/com.demo/files/x.txt");
        // With an empty path, type 2 reads the WeChat Download folder and the attachment folders,
        // recursively.
        JSONObject reply = list(2, -1, "'pdf'", "");
        JSONObject first = reply.getJSONArray("data").getJSONObject(0);
        mm = "/storage/emulated/0/" + mm;
        assertEquals("0 " + mm + "Download/w1.pdf w1 pdf 600", reply.getIntValue("code") + " " + first.getString("path") + " " + describe(first));
        // w4.doc fails the pdf filter; neither w5.pdf under abcdef nor x.txt appears.
        assertEquals("[" + mm + "Download/w1.pdf, " + mm + "a1b2c3/attachment/sub/w3.pdf, " + mm + "a1b2c3/attachment/w2.pdf]", files(reply).keySet().toString());
        // Given an Android/data path, type 2 lists that folder instead, with no args and depth 1.
        assertEquals("[" + DATA + "com.demo/files/x.txt]", files(list(2, 1, "", DATA + "com.demo/files")).keySet().toString());
    }

    @Test
    public void otherTypesWalkPlainAndAndroidDataPaths() throws Exception {
        // tiny.txt is written at 10 bytes, under minSize.
        make(600, "books/a.txt", "books/b.epub", "books/sub/c.txt", "books/sub/deeper/d.txt", "Android/data/com.demo/files/x.txt");
        make(10, "books/tiny.txt");
        String books = storage + "/books";
        // A maxDeep of -1 has no depth limit; tiny.txt is too small and b.epub fails the txt
        // filter.
        assertEquals("[" + books + "/a.txt, " + books + "/sub/c.txt, " + books + "/sub/deeper/d.txt]", files(list(0, -1, "'txt'", books)).keySet().toString());
        // A maxDeep of 2 stops before sub/deeper, so d.txt drops out; a maxDeep of 1 keeps only
        // the top level.
        assertEquals("[" + books + "/a.txt, " + books + "/sub/c.txt]", files(list(0, 2, "'txt'", books)).keySet().toString());
        TreeMap<String, JSONObject> files = files(list(0, 1, "'txt','epub'", books));
        assertEquals("[" + books + "/a.txt, " + books + "/b.epub]", files.keySet().toString());
        assertEquals("b epub 600", describe(files.lastEntry().getValue()));
        // A path naming a single file is answered with that file, and there the name keeps its
        // extension.
        assertEquals("b.epub epub 600", describe(files(list(0, -1, "", books + "/b.epub")).firstEntry().getValue()));

        // Type 3 walks an Android/data path; a package folder that does not exist gives code 4, a
        // missing plain path code 2, and a non-numeric type code 8.
        assertEquals("[" + DATA + "com.demo/files/x.txt]", files(list(3, -1, "'txt'", DATA + "com.demo")).keySet().toString());
        assertEquals(4, list(3, -1, "'txt'", DATA + "com.none").getIntValue("code"));
        assertEquals(2, list(0, -1, "'txt'", books + "/none").getIntValue("code"));
        assertEquals(8, list("'all'", -1, "'txt'", books).getIntValue("code"));

        // an empty string among the args keeps every format; a single file that does not pass answers an empty list
        assertEquals(4, files(list(0, -1, "''", books)).size());
        assertEquals("{\"code\":0,\"data\":[]}", list(0, -1, "'pdf'", books + "/a.txt").toJSONString());
        // a missing type, or a missing path or minSize where only a path is read, is a parameter error
        module.getFileList(JSON.parseObject("{minSize:500,maxDeep:-1,args:['txt'],path:'" + books + "'}"), callback);
        module.getFileList(JSON.parseObject("{type:0,minSize:500,maxDeep:-1,args:['txt']}"), callback);
        module.getFileList(JSON.parseObject("{type:0,maxDeep:-1,args:['txt'],path:'" + books + "'}"), callback);
        // list() consumed every earlier reply, so replies holds just these three.
        assertEquals("[8, 8, 8]", replies.stream().map(r -> ((JSONObject) r).get("code")).collect(Collectors.toList()).toString());
    }

    @Test
    public void fileSizeFormatsUnderACommaLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally; the German comma decimal
        // must still format 1536 bytes as "1.5 KB".
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.5 KB", FileUtils.getFileSize(1536));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(shadows = AnsweringScanner.class)
    public void updateMediaAnswersWithTheScannedPath() {
        // The key is spelled mineType, as the module reads it; the reply is the scanned path as a
        // string.
        module.updateMedia(JSON.parseObject("{path:'" + storage + "/Download/a.pdf',mineType:'application/pdf'}"), callback);
        assertEquals(storage + "/Download/a.pdf", replies.get(0));
    }
}
