/*
 * Robolectric tests drive TTSSpeaker's notification, listener and permission calls and check what
 * the app posts, starts and reports. setUp builds a host activity whose WXSDKInstance records
 * global events. It also inits the module with a callback that records each JSON payload, and
 * writes a small PNG to use as cover art. Robolectric only queues service starts, so
 * runStartedServices plays the system's part: it creates each requested service once and feeds it
 * every start intent, and tearDown destroys them. Helpers inflate the big notification view to
 * read texts and icons and to click buttons. await polls until Glide's background decode has
 * produced the expected notification.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.service.MediaNotifyService;
import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;
import com.evdevo.elfspeak.service.NotificationService;
import com.qdpai.elfspeak.R;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /** The uni-app page that hosts the module. */
    public static class HostPage extends Activity {}

    private Application app;
    private Activity activity;
    private TTSSpeaker module;
    private String image;
    /**
     * Holds each callback payload serialized with fastjson, in arrival order. Tests clear it
     * before the step they check.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Holds global events as the event name followed by its JSON data, for example
     * uimodeListener{...}.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Maps class name to controller, in creation order, so a second start of the same service
     * reaches the existing instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    /**
     * Both invoke paths record the same way, so the assertions do not depend on which one the
     * module uses.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) { calls.add(JSON.toJSONString(data)); }
        public void invokeAndKeepAlive(Object data) { calls.add(JSON.toJSONString(data)); }
    };

    @Before
    public void setUp() throws Exception {
        // a fresh process: the services' static flags start at their declared values
        NotificationService.playing = NotificationService.prevEnabled = NotificationService.nextEnabled = true;
        MediaNotifyService.isPlaying = MediaNotifyService.hasPrevious = MediaNotifyService.hasNext = true;
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so it is the running page.
        activity = Robolectric.buildActivity(HostPage.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setGlobalEventListener((event, data) -> events.add(event + JSON.toJSONString(data)));
        module = new TTSSpeaker();
        module.mWXSDKInstance = instance;
        module.init(callback, new JSONObject());
        File file = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 16x16 PNG gives the notifications a real image file to decode.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        image = file.getAbsolutePath();
        // Drops init's own reply so each test sees only its own calls.
        calls.clear();
    }

    @After
    public void tearDown() {
        // Destroys every service that runStartedServices created during the test.
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
    }

    /** The system's part: create and start every service the code asked for. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so services started by another service's onStartCommand
        // run in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                // A service is built from the intent's class name only the first time its name
                // appears.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            // Every start is delivered with flags 0 and startId 1.
            c.withIntent(intent).startCommand(0, 1);
        }
        // Runs the main-looper tasks the services posted during their starts.
        idle();
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Glide decodes on its own threads: wait until the posted notification matches. */
    private Notification await(int id, Predicate<Notification> ok) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Polls up to 1000 rounds of 10 ms, about 10 seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            idle();
            Notification n = shadowOf(nm).getNotification(id);
            // A notification that exists but fails the predicate, such as one still without its
            // decoded image, keeps the loop waiting.
            if (n != null && ok.test(n)) return n;
            Thread.sleep(10);
        }
        throw new AssertionError("notification " + id + " not posted as expected");
    }

    /**
     * Inflates the big RemoteViews layout into a fresh view tree on each call. Clicks on it fire
     * the pending intents set on the remote views.
     */
    private View big(Notification n) { return n.bigContentView.apply(app, new FrameLayout(app)); }

    private String text(Notification n, int id) { return ((TextView) big(n).findViewById(id)).getText().toString(); }

    private int icon(Notification n, int id) {
        // Compares icons by the resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) big(n).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks up a mipmap resource id by name in this package.
     */
    private int mipmap(String name) { return app.getResources().getIdentifier(name, "mipmap", app.getPackageName()); }

    private void click(Notification n, int id) {
        // Idling after each click lets the sent broadcast reach its receiver before the next
        // click.
        big(n).findViewById(id).performClick();
        idle();
    }

    private void startNormal() throws Exception {
        module.startForeground(JSON.parseObject("{\"notifyType\":\"normal\",\"title\":\"Chapter 1\",\"subTitle\":\"Book\",\"image\":\"" + image + "\"}"), callback);
        runStartedServices();
    }

    private void startMedia() throws Exception {
        module.startForeground(JSON.parseObject("{\"notifyType\":\"media\",\"title\":\"Chapter 2\",\"subTitle\":\"Book\",\"image\":\"" + image + "\"}"), callback);
        runStartedServices();
    }

    @Test
    public void startForegroundNormalPostsNotificationAndButtonsReachCallback() throws Exception {
        startNormal();
        // init's reply was cleared in setUp, so the only reply here is startForeground's success.
        assertEquals(Arrays.asList("{\"code\":\"success\"}"), calls);
        // The normal layout is posted as notification id 1; the wait lasts until it shows the
        // requested title.
        Notification n = await(1, x -> "Chapter 1".equals(text(x, R.id.notification_title)));
        assertEquals("Book", text(n, R.id.notification_sub_title));
        assertNotNull(((ImageView) big(n).findViewById(R.id.notice_image)).getDrawable());
        calls.clear();
        click(n, R.id.prev_song_img);
        click(n, R.id.play_pause_img);
        click(n, R.id.next_song_img);
        // Play/pause reports pause because setUp left playing true. Prev and next are enabled, so
        // each also reports once.
        assertEquals(Arrays.asList("{\"type\":\"pre\"}", "{\"type\":\"pause\"}", "{\"type\":\"next\"}"), calls);

        // With play off and both skips disabled, the prev and next clicks report nothing and
        // play/pause reports play.
        module.setplayicon(false);
        module.setlastOrnext(JSON.parseObject("{\"last\":false,\"next\":false}"));
        idle();
        calls.clear();
        click(n, R.id.prev_song_img);
        click(n, R.id.next_song_img);
        click(n, R.id.play_pause_img);
        assertEquals(Arrays.asList("{\"type\":\"play\"}"), calls);
    }

    @Test
    public void startForegroundMediaPostsMediaStyleAndActionsReachCallback() throws Exception {
        startMedia();
        assertEquals(Arrays.asList("{\"code\":\"success\"}"), calls);
        // The media style is posted as id 3. It is ready once it has its three actions and the
        // decoded large icon.
        Notification n = await(3, x -> x.actions != null && x.actions.length == 3 && x.getLargeIcon() != null);
        assertEquals("Chapter 2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Book", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While playing, the middle action reads Pause.
        assertEquals("Pause", n.actions[1].title.toString());
        // Tapping the notification body opens the host page.
        assertEquals(HostPage.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        calls.clear();
        // The actions are sent out of order: prev, next, then play/pause.
        n.actions[0].actionIntent.send();
        n.actions[2].actionIntent.send();
        n.actions[1].actionIntent.send();
        idle();
        // Robolectric also hands an explicit broadcast to the runtime-registered receiver of the same class
        assertEquals(Arrays.asList("{\"type\":\"pre\"}", "{\"type\":\"next\"}", "{\"type\":\"pause\"}"),
                calls.stream().distinct().collect(Collectors.toList()));
        // After the pause action, the service reposts with the middle action reading Play.
        await(3, x -> "Play".equals(x.actions[1].title.toString()));

        // setNotifyProgress moves the media session's position
        module.setNotifyProgress(JSON.parseObject("{\"maxProgress\":100,\"currentProgress\":40}"));
        idle();
        // mMediaSession is private, so reflection reads it from the running media service.
        Field session = MediaNotifyService.class.getDeclaredField("mMediaSession");
        session.setAccessible(true);
        PlaybackStateCompat state = ((MediaSessionCompat) session.get(
                services.get(MediaNotifyService.class.getName()).get())).getController().getPlaybackState();
        assertEquals(40, state.getPosition());
        assertEquals(50, state.getBufferedPosition());
    }

    @Test
    public void startForegroundWithoutImagePostsBothKinds() throws Exception {
        // An empty image path still posts each kind of notification, without any image.
        module.startForeground(JSON.parseObject("{\"notifyType\":\"normal\",\"title\":\"Chapter 1\",\"image\":\"\"}"), callback);
        runStartedServices();
        await(1, x -> "Chapter 1".equals(text(x, R.id.notification_title)));
        module.startForeground(JSON.parseObject("{\"notifyType\":\"media\",\"title\":\"Chapter 2\",\"image\":\"\"}"), callback);
        runStartedServices();
        await(3, x -> "Chapter 2".equals(x.extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
    }

    @Test
    public void stopForegroundRemovesNotificationAndStopsListeners() throws Exception {
        startNormal();
        startNormal();
        // Two starts still leave a single bound connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        await(1, x -> true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationService.class);
        // The ActivityManager shadow reports NotificationService as running, so code that lists
        // running services sees it.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
        module.stopForeground();
        idle();
        // Notification id 1 has been cancelled.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        List<String> stopped = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopped.add(intent.getComponent().getClassName());
        // Exactly the two listener services are stopped, in this order.
        assertEquals(Arrays.asList("com.evdevo.elfspeak.service.NotifyClickListenerService",
                "com.evdevo.elfspeak.service.UIModeService"), stopped);
        // The binding made by the starts has been released.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        // a control code after the cancel posts nothing; the next start posts again
        module.setplayicon(false);
        // Pumps the looper for about 300 ms so any late repost would have time to appear.
        for (int i = 0; i < 30; i++, Thread.sleep(10)) idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        startNormal();
        await(1, x -> true);
    }

    @Test
    public void settersChangeThePostedNotification() throws Exception {
        startNormal();
        await(1, x -> "Chapter 1".equals(text(x, R.id.notification_title)));
        // Title and subtitle change together, and the reposted view shows both.
        module.setTitleOrimage(JSON.parseObject("{\"title\":\"Chapter 5\",\"subTitle\":\"Other\"}"));
        Notification n = await(1, x -> "Chapter 5".equals(text(x, R.id.notification_title)));
        assertEquals("Other", text(n, R.id.notification_sub_title));

        module.setOptions(JSON.parseObject("{\"title\":\"Chapter 6\",\"isPlay\":false,\"last\":false,\"next\":true}"));
        n = await(1, x -> "Chapter 6".equals(text(x, R.id.notification_title)));
        // isPlay false shows the play icon, a disabled last shows the gray drawable, and an
        // enabled next shows the normal skip icon.
        assertEquals(mipmap("play_circle"), icon(n, R.id.play_pause_img));
        assertEquals(R.drawable.music_last_gray, icon(n, R.id.prev_song_img));
        assertEquals(mipmap("skip_forward"), icon(n, R.id.next_song_img));

        module.setlastOrnext(JSON.parseObject("{\"last\":true,\"next\":false}"));
        module.setplayicon(true);
        // Setting play shows the pause icon. The enabled last and disabled next swap their looks
        // from the step before.
        n = await(1, x -> icon(x, R.id.play_pause_img) == mipmap("music_pause"));
        assertEquals(mipmap("skip_back"), icon(n, R.id.prev_song_img));
        assertEquals(R.drawable.music_next_gray, icon(n, R.id.next_song_img));
    }

    @Test
    public void infoUpdateWithoutTitleKeepsTheShownOne() throws Exception {
        startNormal();
        // An update broadcast with only a subtitle changes that text and keeps the title already
        // shown.
        app.sendBroadcast(new Intent(NotificationService.serviceAction).putExtra(NotificationService.actionExtraKey, 15).putExtra("subTitle", "Other"));
        Notification n = await(1, x -> "Other".equals(text(x, R.id.notification_sub_title)));
        assertEquals("Chapter 1", text(n, R.id.notification_title));
        // a start whose extras hold no texts, then an update
        services.get(NotificationService.class.getName()).withIntent(new Intent().putExtra("image", image)).startCommand(0, 2);
        // A title-only update after a start with no texts still shows the new title.
        app.sendBroadcast(new Intent(NotificationService.serviceAction).putExtra(NotificationService.actionExtraKey, 18).putExtra("title", "Chapter 9"));
        await(1, x -> "Chapter 9".equals(text(x, R.id.notification_title)));
    }

    @Test
    public void uimodeListenerReportsDayAndNight() throws Exception {
        startNormal();
        // Night and then day each send a configuration broadcast. The listener reports data code
        // 1, then code 0.
        RuntimeEnvironment.setQualifiers("+night");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        RuntimeEnvironment.setQualifiers("+notnight");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        // Only uimodeListener events are kept, since the module may send other global events too.
        events.removeIf(e -> !e.startsWith("uimodeListener"));
        assertEquals(Arrays.asList(
                "uimodeListener{\"msg\":\"UI日夜间模式监听\",\"code\":0,\"data\":{\"code\":1}}",
                "uimodeListener{\"msg\":\"UI日夜间模式监听\",\"code\":0,\"data\":{\"code\":0}}"), events);
    }

    @Test
    public void notifySettingAndPermissionChecks() {
        module.openNotifySetting();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The settings intent targets this package's notification page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        module.checkNotifyEnabled();
        // With notifications enabled, no dialog appears. After disabling them, the next check
        // shows one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        module.checkNotifyEnabled();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // reset clears the latest dialog so the next assertion sees only new ones.
        ShadowAlertDialog.reset();

        module.checkFilePermission();
        // Without the storage permission, the file check shows a dialog. After the grant it shows
        // none.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.reset();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.checkFilePermission();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void watchdogSchedulesOnBootAndRevivesListenersOfCurrentType() throws Exception {
        // A stored loop value of 30 becomes a repeating RTC_WAKEUP alarm every 30000 ms once boot
        // completes.
        app.getSharedPreferences("elfspeak_setting", Context.MODE_PRIVATE).edit().putLong("watch_dog_time_loop", 30).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(30000, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        startMedia();
        // Removing and destroying the media click listener service leaves it dead, the way a
        // killed service would be.
        services.remove("com.evdevo.elfspeak.service.MediaNotifyClickListenerService").destroy();
        // Firing the watchdog alarm restarts that listener, since media is the current
        // notification type.
        alarm.operation.send();
        idle();
        Intent revived = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, "com.evdevo.elfspeak.service.MediaNotifyClickListenerService"), revived.getComponent());
        // No other service is started by the watchdog.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notifyListenerStartsAndStopsMonitorForeground() throws Exception {
        // Starts the monitor service in the foreground with text Reading and ticker tick.
        NotifyListener.karmaliu().startForeground(app, "", "Reading", "tick");
        runStartedServices();
        Service service = services.get(NotificationForegroundMonitorService.class.getName()).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The title is fixed to ElfSpeak, whatever text was passed.
        assertEquals("ElfSpeak", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reading", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tick", n.tickerText.toString());
        // a sticky restart hands in no intent
        service.onStartCommand(null, 0, 2);
        // With no intent, the text falls back to the default running message.
        assertEquals("ElfSpeak运行中...", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        NotifyListener.karmaliu().stopForeground(app);
        // stopForeground asks the system to stop the monitor service.
        assertEquals(NotificationForegroundMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service completes the stop. The shadow then reports that it left the
        // foreground and that its notification was removed.
        services.remove(NotificationForegroundMonitorService.class.getName()).destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
