/*
 * Keeps an ongoing foreground notification with a title, subtitle, round image and previous,
 * play/pause and next buttons, and passes its controls between the app and its screens. Each start
 * command stores the intent extras and calls initNotification, which builds the channel, both
 * RemoteViews and the builder. The notification is posted only from the Glide callbacks in
 * loadNotificationImage. The app steers it with serviceAction broadcasts carrying an int code,
 * which actionReceiver handles, and requests for the previous, play/pause or next track go back
 * out as updateUiAction broadcasts.
 */
package com.evdevo.elfspeak.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.qdpai.elfspeak.R;

import io.dcloud.common.util.ReflectUtils;

public class NotificationService extends Service {

    /**
     * Shared by onStartCommand, updateNotificationInfo and initNotification; together with
     * imageUrl and subTitle it is what each redraw shows.
     */
    String title = "";
    String imageUrl = "";
    String subTitle = "";
    /**
     * Activity opened by tapping the notification body; static so other code sets it before the
     * service starts, and read each time initNotification builds contentIntent.
     */
    public static Class activityClass = Activity.class;
    private String logTag = "xxxxxx";

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    private String channelId = "1";
    /**
     * Every notify, startForeground and cancel call uses this value, so they must agree;
     * initNotification switches it to 2 when the device brand is OPPO, and it then stays 2 for
     * this service instance.
     */
    private int notificationId = 1;
    /**
     * Action that actionReceiver is registered for; senders put the control code in an int extra
     * under actionExtraKey.
     */
    public static  String serviceAction = "to_service";
    public static  String actionExtraKey = "key_usr_action";
    /**
     * Action of the outgoing request broadcasts, with the button code under buttonExtraKey and the
     * position under textExtraKey; NotifyClickListenerService registers a receiver for it.
     */
    public static  String updateUiAction = "main_activity_update_ui";
    public static  String buttonExtraKey = "main_activity_ui_btn_key";
    public static  String textExtraKey = "main_activity_ui_text_key";

    /**
     * 当前播放的音频
     */
    private int position;

    /**
     * 是否允许点击通知栏上一曲按钮
     */
    public static Boolean prevEnabled = true;

    /**
     * 是否允许点击通知栏下一曲按钮
     */
    public static Boolean nextEnabled = true;

    /**
     * 当前是否处于播放状态
     */
    public static Boolean playing = true;

    /**
     * Put into the content intent's extras under "position" each time initNotification runs, so
     * the opened activity receives it.
     */
    static int lastPosition;

    /**
     * Every text, colour, icon and image change is applied to both views so the collapsed and
     * expanded layouts match.
     */
    private RemoteViews smallRemoteViews,bigRemoteViews;

    private PendingIntent contentIntent;

    /**
     * Kept so that later changes can rebuild the notification with the same settings after the
     * views change.
     */
    private NotificationCompat.Builder builder;

    private Notification notification;

    /**
     * Set by cancelNotification and cleared by the next start, so that an image load still in
     * flight, or a control code after the cancel, posts nothing.
     */
    private boolean cancelled;

    /**
     * Registered in onCreate and unregistered in onDestroy; it turns each control code into a
     * state change, a request broadcast or a repost.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NotificationService.serviceAction.equals(action)) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                // 0 and 1 enable or disable previous, 5 and 4 enable or disable next, 2 and 3 mark
                // playing or paused, 11, 10 and 12 request previous, play/pause or next, 15 and 18
                // replace the info, 16 redraws, 17 reposts and 6 cancels. A missing extra reads as
                // -1 and, like any unlisted code, does nothing. Only 2, 3 and 10 set userAction to
                // true.
                switch (intent.getIntExtra(actionExtraKey, -1)) {
                    case 0:
                        NotificationService.this.userAction = false;
                        NotificationService.this.setPrevEnabled(true);
                        break;
                    case 1:
                        NotificationService.this.userAction = false;
                        NotificationService.this.setPrevEnabled(false);
                        break;
                        case 2:
                            NotificationService.this.userAction = true;
                            NotificationService.this.playMusic();
                            break;
                        case 3:
                            NotificationService.this.userAction = true;
                            NotificationService.this.pauseMusic();
                            break;
                        case 5:
                            NotificationService.this.userAction = false;
                            NotificationService.this.setNextEnabled(true);
                            break;
                        case 4:
                            NotificationService.this.userAction = false;
                            NotificationService.this.setNextEnabled(false);
                            break;
                        case 11:
                            NotificationService.this.userAction = false;
                            NotificationService.this.sendPrevRequest();
                            break;
                        // Example: code 10 while playing is true sends button code 2, and while it
                        // is false sends 1; playing itself is not changed here.
                        case 10:
                            NotificationService.this.userAction = true;
                            NotificationService.this.sendPlayPauseState();
                            break;
                        case 12:
                            NotificationService.this.userAction = false;
                            NotificationService.this.sendNextRequest();
                            break;
                        case 15:
                        case 18:
                            // A missing extra gives null, which updateNotificationInfo treats as
                            // keep the current value.
                            String newImageUrl = intent.getStringExtra("image");
                            String newTitle = intent.getStringExtra("title");
                            String newSubTitle = intent.getStringExtra("subTitle");
                            updateNotificationInfo(newTitle,newImageUrl,newSubTitle);
                            break;
                        case 16:
                            refreshUi();
                            break;
                        case 17:
                            // Reposts the current views with notify only, without applying the
                            // theme, reloading the image or calling startForeground.
                            builder.setCustomContentView(smallRemoteViews);
                            builder.setCustomBigContentView(bigRemoteViews);
                            notification = builder.build();
                            manager.notify(notificationId,notification);
                            break;
                        case 6:
                            cancelNotification();
                            break;
                        default:
                            break;

                }
            }
        }
    };

    /**
     * A null or empty title, image URL or subtitle keeps the current value. The texts and image are
     * then redrawn either way.
     */
    public void updateNotificationInfo(String newTitle,String newImageUrl,String newSubTitle){
        if (newTitle != null && !newTitle.isEmpty()){
            this.title = newTitle;
        }
        if (newImageUrl != null && !newImageUrl.isEmpty()){
            this.imageUrl = newImageUrl;
        }
        if (newSubTitle != null && !newSubTitle.isEmpty()){
            this.subTitle = newSubTitle;
        }

        // Example: ("", null, "B") keeps the title and image URL, sets the subtitle to "B", then
        // redraws and reposts.
        updateTextsAndImage();
    }

    public boolean userAction = false;

    /**
     * An empty title or subtitle leaves the text the views already show. The image load at the end
     * is what posts the updated notification.
     */
    private void updateTextsAndImage(){
        if (!title.isEmpty()){
            bigRemoteViews.setTextViewText(R.id.notification_title,title);
            smallRemoteViews.setTextViewText(R.id.notification_title,title);
        }
        if (!subTitle.isEmpty()){
            bigRemoteViews.setTextViewText(R.id.notification_sub_title,subTitle);
            smallRemoteViews.setTextViewText(R.id.notification_sub_title,subTitle);
        }
        updateUiModeColor();
        loadNotificationImage();
    }

    /**
     * Changing either flag redraws the theme so the button shows its normal or gray icon, then
     * reposts through the image load.
     */
    public void setNextEnabled(boolean enabled){
        nextEnabled = enabled;
        refreshThemeAndImage();
    }

    public void setPrevEnabled(boolean enabled){
        prevEnabled = enabled;
        refreshThemeAndImage();
    }

    /**
     * With nextEnabled false, code 12 sends nothing and the notification is not redrawn.
     */
    public void sendNextRequest(){
        if (nextEnabled){
            sendUiUpdateBroadcast(getApplicationContext(),4,position);
        }
    }

    /**
     * Pausing and playing only record the state that picks the play/pause icon; nothing is
     * broadcast.
     */
    public void pauseMusic(){
        playing = false;
        refreshThemeAndImage();
    }
    public void playMusic(){
        playing = true;
        refreshThemeAndImage();
    }

    public void sendPlayPauseState(){

        if (playing){
            sendUiUpdateBroadcast(getApplicationContext(),2,position);
        }else {
            sendUiUpdateBroadcast(getApplicationContext(),1,position);
        }
    }

    public void sendPrevRequest(){
        // Broadcasts button code 3 only while the previous button is enabled.
        if (prevEnabled){
            sendUiUpdateBroadcast(getApplicationContext(),3,position);
        }
    }

    /**
     * Exposes no methods, so a bound client gets no calls into the service.
     */
    public class NotificationBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new NotificationBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(NotificationService.serviceAction);
            // Not exported, so only this app's broadcasts reach actionReceiver. If registration
            // throws, the error is only logged and the service runs without receiving control
            // codes.
            ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.d(logTag, "init: " + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        // Removes the notification and leaves the foreground state when the service ends.
        cancelNotification();
    }

    private void cancelNotification(){
        // Set first, so any image load still running returns without posting. playing keeps its
        // value, so a later start shows the last play state with both skip buttons enabled.
        cancelled = true;
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.cancel(notificationId);
        stopForeground(true);
        prevEnabled = nextEnabled = true;
    }

    /**
     * setSmallIcon needs a resource id, not a Drawable, so this returns the app's manifest icon
     * id, or the system info icon if the package lookup fails.
     */
    private int getAppIconResId(Drawable icon) {
        // 获取应用图标
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(getPackageName(), 0);
            return app.icon; // 返回应用图标的资源 ID
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return android.R.drawable.ic_dialog_info;
        }
    }

    private void initNotification(){
        // Cleared first so that the image load started below may post again after an earlier
        // cancel.
        cancelled = false;
        // From Android 12 a PendingIntent must state its mutability; on older versions
        // FLAG_UPDATE_CURRENT makes an existing matching intent take the new extras.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        Drawable appIcon = getApplicationIconDrawable();
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        String appName = getAppName();
        // The channel is named after the app label, with high importance and public lock-screen
        // visibility; creating it again with the same id on every start is allowed by the
        // platform.
        NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_HIGH);
        String description = "为保证tts正常运行，请给予通知权限以及允许锁屏通知";
        channel.setDescription(description);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // 创建通知渠道
        notificationManager.createNotificationChannel(channel);
        if ("OPPO".equals(Build.BRAND.toUpperCase())){
            notificationId = 2;
        }

        Intent intent = new Intent(this, activityClass);
        Bundle bundle = new Bundle();
        bundle.putInt("position", lastPosition);
        intent.putExtras(bundle);

        // Request code 0 on every build, so each rebuild targets the same PendingIntent for this
        // activity intent.
        contentIntent = PendingIntent.getActivity(this, 0, intent, flag);

        bigRemoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
        smallRemoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification_layout_small);

        // Application context from ReflectUtils; the three button PendingIntents are created with
        // it.
        Context cx = ReflectUtils.getApplicationContext();

        if (title != null && !title.isEmpty()){
            bigRemoteViews.setTextViewText(R.id.notification_title,title);
            smallRemoteViews.setTextViewText(R.id.notification_title,title);
        }

        if (subTitle != null && !subTitle.isEmpty()){
            bigRemoteViews.setTextViewText(R.id.notification_sub_title,subTitle);
            smallRemoteViews.setTextViewText(R.id.notification_sub_title,subTitle);
        }

        // Each button gets its own PendingIntent whose request code and data URI are the view id,
        // so the three clicks stay separate instead of matching one another.
        bigRemoteViews.setOnClickPendingIntent(R.id.play_pause_img,createBroadcastIntent(cx,R.id.play_pause_img));
        smallRemoteViews.setOnClickPendingIntent(R.id.play_pause_img,createBroadcastIntent(cx,R.id.play_pause_img));

        bigRemoteViews.setOnClickPendingIntent(R.id.prev_song_img,createBroadcastIntent(cx,R.id.prev_song_img));
        smallRemoteViews.setOnClickPendingIntent(R.id.prev_song_img,createBroadcastIntent(cx,R.id.prev_song_img));

        bigRemoteViews.setOnClickPendingIntent(R.id.next_song_img,createBroadcastIntent(cx,R.id.next_song_img));
        smallRemoteViews.setOnClickPendingIntent(R.id.next_song_img,createBroadcastIntent(cx,R.id.next_song_img));

        // Ongoing and not auto-cancelled, with the decorated style so the system frame surrounds
        // the custom views.
        builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCustomContentView(smallRemoteViews)
                .setCustomBigContentView(bigRemoteViews)
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(getAppIconResId(appIcon))
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // Not posted here; refreshThemeAndImage applies the theme and starts the image load, whose
        // callback builds again from the builder and posts through startForeground.
        notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        refreshThemeAndImage();
    }

    /**
     * Gives the channel name; returns "" if the package cannot be found.
     */
    private String getAppName() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(getPackageName(), 0).applicationInfo;
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取应用图标
     */
    private Drawable getApplicationIconDrawable() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return packageManager.getApplicationIcon(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 加载图片
     */
    private void loadNotificationImage(){
        // Loads imageUrl as a 120 by 120 bitmap, caching both source and result on disk. The
        // callback comes later, possibly after a cancel, which is why both outcomes check
        // cancelled first. Every refresh path ends here, so each one posts exactly when its load
        // finishes.
        Glide.with(this)
                .asBitmap()
                .load(imageUrl) // 加载通知图片
                .override(120, 120) // 设置图片大小
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 缓存策略
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (cancelled) return;
                        // The rounded copy is the one set on both views.
                        resource = toCircleBitmap(resource);
                        bigRemoteViews.setImageViewBitmap(R.id.notice_image, resource);
                        smallRemoteViews.setImageViewBitmap(R.id.notice_image, resource);
                        builder.setCustomContentView(smallRemoteViews);
                        builder.setCustomBigContentView(bigRemoteViews);
                        notification = builder.build();
                        NotificationManager notificationManager = getSystemService(NotificationManager.class);
                        // startForeground on each post keeps the service in the foreground with
                        // the current notification; notify then updates what is shown.
                        startForeground(notificationId,notification);
                        notificationManager.notify(notificationId,notification);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    // An empty URL or a failed load posts the notification without the image.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (cancelled) return;
                        notification = builder.build();
                        startForeground(notificationId,notification);
                        getSystemService(NotificationManager.class).notify(notificationId,notification);
                    }
                });
    }

    /**
     * Titles and subtitles get the light colours; the enabled prev and next icons are looked up by
     * name, and disabled ones use gray drawables.
     */
    private void applyLightTheme(){
        bigRemoteViews.setTextColor(R.id.notification_title, getResources().getColor(R.color.notify_title_text_color_light));
        smallRemoteViews.setTextColor(R.id.notification_title, getResources().getColor(R.color.notify_title_text_color_light));
        bigRemoteViews.setTextColor(R.id.notification_sub_title, getResources().getColor(R.color.notify_content_text_color_light));
        smallRemoteViews.setTextColor(R.id.notification_sub_title, getResources().getColor(R.color.notify_content_text_color_light));

        String imgName = playing?"music_pause":"play_circle";

        // Icons are found by name among the mipmap resources at run time; an unknown name gives id
        // 0.
        bigRemoteViews.setImageViewResource(R.id.play_pause_img, getResources().getIdentifier(imgName, "mipmap", getPackageName()));
        smallRemoteViews.setImageViewResource(R.id.play_pause_img, getResources().getIdentifier(imgName, "mipmap", getPackageName()));

        if (prevEnabled){
            bigRemoteViews.setImageViewResource(R.id.prev_song_img,getResources().getIdentifier("skip_back", "mipmap", getPackageName()));
            smallRemoteViews.setImageViewResource(R.id.prev_song_img,getResources().getIdentifier("skip_back", "mipmap", getPackageName()));
        }else {
            bigRemoteViews.setImageViewResource(R.id.prev_song_img,R.drawable.music_last_gray);
            smallRemoteViews.setImageViewResource(R.id.prev_song_img,R.drawable.music_last_gray);
        }

        if (nextEnabled){
            bigRemoteViews.setImageViewResource(R.id.next_song_img,getResources().getIdentifier("skip_forward", "mipmap", getPackageName()));
            smallRemoteViews.setImageViewResource(R.id.next_song_img,getResources().getIdentifier("skip_forward", "mipmap", getPackageName()));
        }else {
            bigRemoteViews.setImageViewResource(R.id.next_song_img,R.drawable.music_next_gray);
            smallRemoteViews.setImageViewResource(R.id.next_song_img,R.drawable.music_next_gray);
        }
    }

    /**
     * Same steps as applyLightTheme with the dark colours and _night icon names; the gray icons
     * for disabled buttons are the same in both themes.
     */
    private void applyNightTheme(){

        bigRemoteViews.setTextColor(R.id.notification_title, getResources().getColor(R.color.notify_title_text_color_dark));
        smallRemoteViews.setTextColor(R.id.notification_title, getResources().getColor(R.color.notify_title_text_color_dark));
        bigRemoteViews.setTextColor(R.id.notification_sub_title, getResources().getColor(R.color.notify_content_text_color_dark));
        smallRemoteViews.setTextColor(R.id.notification_sub_title, getResources().getColor(R.color.notify_content_text_color_dark));

        String imgName = playing?"music_pause_night":"play_circle_night";

        bigRemoteViews.setImageViewResource(R.id.play_pause_img, getResources().getIdentifier(imgName, "mipmap", getPackageName()));
        smallRemoteViews.setImageViewResource(R.id.play_pause_img, getResources().getIdentifier(imgName, "mipmap", getPackageName()));

        if (prevEnabled){
            bigRemoteViews.setImageViewResource(R.id.prev_song_img,getResources().getIdentifier("skip_back_night", "mipmap", getPackageName()));
            smallRemoteViews.setImageViewResource(R.id.prev_song_img,getResources().getIdentifier("skip_back_night", "mipmap", getPackageName()));
        }else {
            bigRemoteViews.setImageViewResource(R.id.prev_song_img,R.drawable.music_last_gray);
            smallRemoteViews.setImageViewResource(R.id.prev_song_img,R.drawable.music_last_gray);
        }


        if (nextEnabled){
            bigRemoteViews.setImageViewResource(R.id.next_song_img,getResources().getIdentifier("skip_forward_night", "mipmap", getPackageName()));
            smallRemoteViews.setImageViewResource(R.id.next_song_img,getResources().getIdentifier("skip_forward_night", "mipmap", getPackageName()));
        }else {
            bigRemoteViews.setImageViewResource(R.id.next_song_img,R.drawable.music_next_gray);
            smallRemoteViews.setImageViewResource(R.id.next_song_img,R.drawable.music_next_gray);
        }
    }

    private void updateUiModeColor(){
        // The app-wide AppCompat setting decides first; only follow-system and unspecified read
        // the device configuration.
        int nightMode = AppCompatDelegate.getDefaultNightMode();

        // Example: with MODE_NIGHT_FOLLOW_SYSTEM and these bits equal to UI_MODE_NIGHT_YES,
        // applyNightTheme runs.
        int systemNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Any other mode, such as MODE_NIGHT_AUTO_BATTERY, matches no case, so colours and icons
        // stay as last applied, or as the layout defines them after a fresh build.
        switch(nightMode){
            case AppCompatDelegate.MODE_NIGHT_NO:
                applyLightTheme();
                Log.d(logTag, "changeUIModeColor: 当前处于日间模式");
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                applyNightTheme();
                Log.d(logTag, "changeUIModeColor: 当前处于夜间模式");
                break;
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                if (systemNightMode == Configuration.UI_MODE_NIGHT_YES){
                    applyNightTheme();
                    Log.d(logTag, "changeUIModeColor: 当前随系统主题处于夜间模式");
                }else{
                    applyLightTheme();
                    Log.d(logTag, "changeUIModeColor: 当前随系统主题处于日间模式");
                }
                break;
            case AppCompatDelegate.MODE_NIGHT_UNSPECIFIED:
                if (systemNightMode == Configuration.UI_MODE_NIGHT_YES){
                    applyNightTheme();
                    Log.d(logTag, "changeUIModeColor: 当前未知主题处于夜间模式");
                }else{
                    applyLightTheme();
                    Log.d(logTag, "changeUIModeColor: 当前未知主题处于日间模式");
                }
                break;
        }

    }

    /**
     * 圆形图片工具方法
     */
    private Bitmap toCircleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: a 120 by 90 bitmap gives radius 45 centred at (60, 45), so 15-pixel strips at
        // the left and right end up transparent.
        float radius = Math.min(width, height) / 2.0f;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);

        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent so everything outside the circle has alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(width / 2.0f, height / 2.0f, radius, paint);

        // SRC_IN keeps the source bitmap only where the circle was painted, cutting it to the
        // circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * 创建广播意图
     */
    private PendingIntent createBroadcastIntent(Context context,int id) {
        Intent intent = new Intent();
        // Explicit intent to TTSSpeakWidget; the data URI is the view id as a decimal string,
        // which makes the three button intents differ.
        intent.setClass(context, TTSSpeakWidget.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        String uriString = id + "";
        Uri data = Uri.parse(uriString);
        intent.setData(data);
        // The view id is also the request code, matching the separate PendingIntent per button.
        return PendingIntent.getBroadcast(context, id, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void refreshUi(){
        // Reached through code 16; same steps as refreshThemeAndImage.
        updateUiModeColor();
        loadNotificationImage();
    }

    private void refreshThemeAndImage(){
        updateUiModeColor();
        loadNotificationImage();
    }

    /**
     * Listeners receive the button code (1 to 4) and the current position.
     */
    private void sendUiUpdateBroadcast(Context context, int buttonCode,int position){
        Intent updateIntent = new Intent(updateUiAction);
        updateIntent.putExtra(buttonExtraKey, buttonCode);
        updateIntent.putExtra(textExtraKey,position);
        // Redraws before sending, so each request also reposts the notification with the current
        // icons; since playing only changes through codes 2 and 3, the icon shows what the app
        // last reported.
        refreshThemeAndImage();
        context.sendBroadcast(updateIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extras replace all four fields together; a missing title or subTitle becomes "". If
        // the intent has no extras, the exception is only logged and the old values stay.
        // initNotification still runs, so the notification is rebuilt on every start command.
        if (intent != null){
            try {
                Bundle extras = intent.getExtras();
                position = extras.getInt("position");
                title = extras.getString("title", "");
                // Without an "image" extra the URL becomes null; Glide reports that as a failed
                // load, so the notification posts without an image.
                imageUrl = extras.getString("image");
                subTitle = extras.getString("subTitle", "");
            }catch (Exception e){
                Log.d(logTag, "init: " + e);
            }
        }
        initNotification();
        return super.onStartCommand(intent, flags, startId);
    }


}
