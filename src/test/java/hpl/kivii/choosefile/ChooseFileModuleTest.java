/*
 * Tests the file chooser flow. A JS call to chooseFile starts the scan screen for a result, the
 * screen scans folders once all-files access is granted, and its result goes back through
 * onActivityResult to the page callback. callChooseFile builds a fresh host and module each time
 * and returns the started intent, which the tests then launch as ScanFileActivity themselves.
 * returnResult plays the host's part of forwarding that screen's result, and setFilesAccess flips
 * the all-files app-op so the tests can walk through the prompt, the settings page and the scan.
 */
package hpl.kivii.choosefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import hpl.kivii.choosefile.bean.FileBean;
import hpl.kivii.choosefile.view.ScanFileActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileModuleTest {

    /**
     * Gives each test its own folder, deleted afterwards, so a scan sees only the files that test
     * wrote.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Page callback payloads in arrival order; a finished scan should leave exactly one entry
     * holding the list.
     */
    private final List<Object> answers = new ArrayList<>();
    private Activity host;
    private ChooseFileModule module;

    /** The host's part: a page activity, the module joined to it, the JS call. */
    private Intent callChooseFile(String options) {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new ChooseFileModule();
        module.mWXSDKInstance = module.mUniSDKInstance = new WXSDKInstance(host);
        module.chooseFile(JSON.parseObject(options), new io.dcloud.feature.uniapp.bridge.UniJSCallback() {
            @Override public void invoke(Object data) { answers.add(data); }
            @Override public void invokeAndKeepAlive(Object data) { answers.add(data); }
        });
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Checked here because returnResult later sends this same request code back into
        // onActivityResult.
        assertEquals(ChooseFileModule.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    /** The host hands the screen's result on to the module, as it does for the page activity. */
    private void returnResult(ScanFileActivity scan) {
        ShadowActivity s = shadowOf(scan);
        // Passes the result code and intent the scan screen set before finishing, together with
        // REQUEST_CODE.
        module.onActivityResult(ChooseFileModule.REQUEST_CODE, s.getResultCode(), s.getResultIntent());
    }

    private static void setFilesAccess(boolean allowed) {
        // A device always has its primary external storage; Robolectric starts with none.
        ShadowEnvironment.addExternalDir("sdcard");
        Context app = RuntimeEnvironment.getApplication();
        // MODE_ALLOWED grants this uid and package all-files access and MODE_ERRORED is the denied
        // state the prompt test starts from.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void idle() {
        // Runs every task posted to the main looper, so clicks, finishes and result handling have
        // happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsCallOpensScanScreenWithOptions() {
        Intent intent = callChooseFile("{\"count\":5,\"extension\":[\"txt\"],\"paths\":[{\"path\":\"/sdcard\",\"depth\":2}]}");
        assertEquals(ScanFileActivity.class.getName(), intent.getComponent().getClassName());
        // The options travel as one JSON string extra, so they are parsed again here to compare
        // single values.
        JSONObject options = JSON.parseObject(intent.getStringExtra("options"));
        assertEquals(5, options.getIntValue("count"));
        assertEquals("/sdcard", options.getJSONArray("paths").getJSONObject(0).getString("path"));
    }

    @Test
    public void scanReturnsMatchingFilesUpToCount() throws Exception {
        File root = tmp.newFolder("books");
        List<String> wanted = new ArrayList<>();
        // Files at three levels; with depth 2 and extensions txt and epub, the wanted list takes
        // a.txt, b.epub, sub/c.TXT and sub/d.txt, leaving out the jpg, the pdf and the one under
        // sub/deep.
        for (String p : Arrays.asList("a.txt", "b.epub", "sub/c.TXT", "sub/d.txt", "c.jpg", "sub/e.pdf", "sub/deep/f.txt")) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), p.getBytes());
            if (!p.endsWith("jpg") && !p.endsWith("pdf") && !p.startsWith("sub/deep")) wanted.add(f.getAbsolutePath());
        }
        setFilesAccess(true);
        Intent intent = callChooseFile("{\"count\":3,\"extension\":[\"txt\",\"epub\"],\"paths\":[{\"path\":\""
                + root.getAbsolutePath() + "\",\"depth\":2}]}");
        ScanFileActivity scan = Robolectric.buildActivity(ScanFileActivity.class, intent).setup().get();
        idle();
        // With access granted, the progress dialog fragment is up once the looper is idle, instead
        // of a prompt.
        assertNotNull(scan.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        // Each round sleeps 10 ms so work outside the main looper can progress, then advances the
        // looper by a second; 500 rounds allow about 5 s of real time before the finishing check.
        for (int i = 0; i < 500 && !scan.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertTrue(scan.isFinishing());
        returnResult(scan);

        assertEquals(1, answers.size());
        List<?> list = (List<?>) answers.get(0);
        // Count 3 caps the list below the four wanted files, so which three come back is not
        // fixed; each is only checked against wanted.
        assertEquals(3, list.size());
        for (Object o : list) {
            FileBean bean = (FileBean) o;
            assertTrue(bean.getPath(), wanted.contains(bean.getPath()));
            File f = new File(bean.getPath());
            assertEquals(f.getName(), bean.getName());
            assertEquals(f.length(), bean.getSize());
            assertEquals(f.lastModified(), bean.getLastModified());
        }
        // What the JS side gets once the bridge turns it into JSON.
        JSONObject first = JSON.parseArray(JSON.toJSONString(list)).getJSONObject(0);
        assertTrue(first.keySet().containsAll(Arrays.asList("path", "name", "size", "lastModified")));
    }

    @Test
    public void missingPermissionAsksFirstAndDecliningEndsWithNoList() {
        setFilesAccess(false);
        Intent intent = callChooseFile("{\"count\":3,\"paths\":[{\"path\":\"/sdcard\",\"depth\":1}]}");

        // Declining in the prompt.
        ScanFileActivity scan = Robolectric.buildActivity(ScanFileActivity.class, intent).setup().get();
        // With access denied, setup shows a prompt dialog and no progress dialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertNull(scan.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        // Declining finishes the screen; its result is still forwarded so the module sees the end
        // of the request.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(scan.isFinishing());
        returnResult(scan);

        // Agreeing to the prompt opens the all-files access page; coming back without it ends too.
        scan = Robolectric.buildActivity(ScanFileActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertFalse(scan.isFinishing());
        // Returning from the settings page cancelled, with access still denied, finishes the
        // screen.
        shadowOf(scan).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(scan.isFinishing());
        returnResult(scan);
        // Neither the decline nor the cancelled settings round sent anything to the page callback.
        assertTrue(answers.isEmpty());

        // Granting it on that page goes on to the scan.
        scan = Robolectric.buildActivity(ScanFileActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings = shadowOf(scan).getNextStartedActivityForResult();
        // The app-op is switched to allowed before the settings page answers, as it would be after
        // granting access there.
        setFilesAccess(true);
        shadowOf(scan).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(scan.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }
}
