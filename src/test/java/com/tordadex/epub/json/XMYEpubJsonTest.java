/*
 * Builds an EPUB with epublib and compares XMYEpubJson.EpubToJson's reply, serialized with sorted
 * keys, to an exact string. It then runs one permission flow against both XMYEpubJson and
 * XMYReadTxt. The methods are looked up by reflection on each module's own class, and results are
 * fed back through onActivityResult and onRequestPermissionsResult. Every reply is recorded;
 * granted() reads hasPermission from the newest one.
 */
package com.tordadex.epub.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.weex.WXSDKInstance;
import com.tordadex.read.txt.XMYReadTxt;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMYEpubJsonTest {
    private final List<Object> replies = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) { replies.add(data); }
        public void invokeAndKeepAlive(Object data) { replies.add(data); }
    };
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private <T extends UniModule> T module(T module) {
        // Both instance fields point at one WXSDKInstance built on the test activity.
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    /** The last reply as the page gets it, keys sorted. */
    private String last() {
        // MapSortField sorts keys, so the comparison does not depend on the order the module
        // inserted them.
        return JSON.toJSONString(replies.get(replies.size() - 1), SerializerFeature.MapSortField);
    }

    private boolean granted() {
        return ((JSONObject) replies.get(replies.size() - 1)).getBoolean("hasPermission");
    }

    private static Resource chapter(String text, String href) {
        // Each chapter is a minimal XHTML page holding one paragraph.
        return new Resource(("<html><body>\n<p>" + text + "</p>\n</body></html>\n").getBytes(), href);
    }

    @Test
    public void epubToJsonGivesNameMenuAndWords() throws Exception {
        Book book = new Book();
        book.getMetadata().addTitle("Test Book");
        book.addSection("Preface", chapter("Hello  brave world", "c1.html"));
        // Unit 1 is a parent with Lesson 1 as its child section.
        TOCReference unit = book.addSection("Unit 1", chapter("Unit text", "c2.html"));
        book.addSection(unit, "Lesson 1", chapter("Good morning class", "c3.html"));
        File epub = new File(activity.getFilesDir(), "book.epub");
        try (FileOutputStream out = new FileOutputStream(epub)) {
            new EpubWriter().write(book, out);
        }
        XMYEpubJson module = module(new XMYEpubJson());
        module.EpubToJson(JSON.parseObject("{path:'" + epub + "'}"), callback);
        // The list holds Preface and Lesson 1 but not Unit 1. Lesson 1's menu entry names its
        // parent in brackets, and content is split on whitespace with no empty words from the
        // double space.
        assertEquals("{\"code\":0,\"data\":{\"list\":[{\"content\":[\"Hello\",\"brave\",\"world\"],\"title\":\"Preface\"},"
                + "{\"content\":[\"Good\",\"morning\",\"class\"],\"title\":\"Lesson 1\"}],"
                + "\"menu\":[{\"zname\":\"Preface\"},{\"zname\":\"Lesson 1(Unit 1)\"}],\"name\":\"Test Book\"},\"message\":\"读取完成\"}", last());
        File mobi = new File(activity.getFilesDir(), "book.mobi");
        // The same bytes under a .mobi name give code 0 with empty data.
        epub.renameTo(mobi);
        module.EpubToJson(JSON.parseObject("{path:'" + mobi + "'}"), callback);
        assertEquals("{\"code\":0,\"data\":{},\"message\":\"读取完成\"}", last());
        // The .epub path no longer exists after the rename, so the reply is code 1.
        module.EpubToJson(JSON.parseObject("{path:'" + epub + "'}"), callback);
        assertEquals("{\"code\":1,\"message\":\"读取失败：无法读取到数据\"}", last());
    }

    @Test
    public void permissionsOfBothModulesAnswerTheCallback() throws Exception {
        // Registers the external directory the modules look for.
        ShadowEnvironment.addExternalDir("emulated/0");
        ShadowActivity screens = shadowOf(activity);
        // Sets this app's MANAGE_EXTERNAL_STORAGE app-op mode for its own uid, which decides the
        // all-files result.
        IntConsumer storageManager = mode -> shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid, activity.getPackageName(), mode);
        // A document tree URI for primary:Android/data under the external-storage documents
        // authority, the tree the data permission concerns.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/data");
        int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        JSONObject check = JSON.parseObject("{isCheck:true}");
        JSONObject ask = JSON.parseObject("{isCheck:false}");
        for (UniModule module : new UniModule[] {module(new XMYEpubJson()), module(new XMYReadTxt())}) {
            Method fileManage = module.getClass().getMethod("getFileManagePermission", JSONObject.class, UniJSCallback.class);
            Method dataPermission = module.getClass().getMethod("checkDataPermission", JSONObject.class, UniJSCallback.class);
            String name = module.getClass().getSimpleName();

            // While the op is ignored, a check answers false, and asking opens the
            // all-files-access settings for this package.
            storageManager.accept(AppOpsManager.MODE_IGNORED);
            fileManage.invoke(module, check, callback);
            assertFalse(name, granted());
            fileManage.invoke(module, ask, callback);
            ShadowActivity.IntentForResult started = screens.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
            assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
            storageManager.accept(AppOpsManager.MODE_ALLOWED);
            // Once the op is allowed, a result for the same request code answers true.
            module.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
            assertTrue(name, granted());
            // A denied grant for request code 41012 answers false.
            module.onRequestPermissionsResult(41012, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
            assertFalse(name, granted());
            module.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
            module.onRequestPermissionsResult(41012, new String[0], new int[0]); // an interrupted request
            assertFalse(name, granted());

            // Drops any persisted grant on the tree, so the check starts out false.
            activity.getContentResolver().releasePersistableUriPermission(tree, grant);
            dataPermission.invoke(module, check, callback);
            assertFalse(name, granted());
            dataPermission.invoke(module, ask, callback);
            started = screens.getNextStartedActivityForResult();
            // Asking for the data permission opens the document-tree picker with request code
            // 11011.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE + " 11011", started.intent.getAction() + " " + started.requestCode);
            module.onActivityResult(11011, Activity.RESULT_CANCELED, null);
            assertFalse(name, granted());
            // Returning the tree with read and write grant flags answers true.
            module.onActivityResult(11011, Activity.RESULT_OK, new Intent().setData(tree).addFlags(grant));
            assertTrue(name, granted());
            // Cleared so granted() reads only the next reply; once granted, asking answers true
            // and opens no screen.
            replies.clear();
            dataPermission.invoke(module, ask, callback);
            assertEquals(name + " true, no screen", "true null", granted() + " " + screens.getNextStartedActivityForResult());
        }
    }
}
