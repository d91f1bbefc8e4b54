/*
 * Keeps a media-style notification in the foreground and drives it from integer codes broadcast to
 * the service under serviceAction. onCreate opens the media session and registers actionReceiver,
 * and onStartCommand reads title, image and subtitle extras and builds the notification. Every
 * state change goes through updateNotification, which rebuilds the three buttons from the static
 * flags isPlaying, hasPrevious and hasNext and then reloads the artwork. The notification is
 * posted only from the artwork load's callbacks. Codes 10 to 12 make the service broadcast
 * uiUpdateAction with a button code: 1 play, 2 pause, 3 previous, 4 next.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdevo.elfspeak.listener.MediaNotifyClickReceiver;
import com.qdpai.elfspeak.R;

import io.dcloud.common.util.ReflectUtils;

public class MediaNotifyService extends Service {
  // Set by the user actions received from the app
  public static boolean isPlaybackActive = false;
  // Whether the notification shows the playing state
  public static Boolean isPlaying = true;

  /**
   * onStartCommand assigns these straight from the intent's extras, so a missing key leaves null
   * here, while updateMetadata keeps the old value instead.
   */
  String title = "";
  String imageUrl = "";
  String subtitle = "";

  private String mLogTag = "xxxxxx";
  private String mChannelId = "617";
  /**
   * Shared by startForeground, notify and cancel so they all address one notification;
   * buildNotification switches it to 4 on one device brand.
   */
  private int mNotificationId = 3;
  private NotificationManager mNotificationManager;
  private MediaSessionCompat mMediaSession;
  private Notification mNotification;

  /**
   * Set by closeMediaNotification and cleared by the next build, so that artwork still loading, or
   * a control code after the close, posts nothing.
   */
  private boolean mClosed;
  private Context mContext;

  // Default enabled states for previous/next buttons
  public static Boolean hasNext = true;
  public static Boolean hasPrevious = true;
  NotificationCompat.Builder mNotificationBuilder;

  /**
   * Activity that buildNotification's content intent opens when the notification body is tapped.
   */
  public static Class mActivityClass=Activity.class;
  public static String serviceAction="to_media_service";
  public static String actionExtraKey="media_key_usr_action";
  public static String uiUpdateAction = "media_main_activity_update_ui";
  public static String uiButtonExtraKey = "media_main_activity_ui_btn_key";



  /**
   * Maps the int extra to a state change: 0 and 1 enable and disable previous, 2 and 3 set playing
   * and paused, 4 and 5 disable and enable next (the reverse order of 0 and 1), 6 closes, 10 to 12
   * forward button requests, 15 to 19 refresh, set metadata or set progress.
   */
  private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action=intent.getAction();
      if(!serviceAction.equals(action))
        return;
      // A missing extra gives -1, which matches no case, so the broadcast is ignored.
      int extra=intent.getIntExtra(actionExtraKey,-1);
      switch (extra){
        case 0:
          MediaNotifyService.isPlaybackActive =false;
          setPreviousEnabled(true);
          break;
        case 1:
          MediaNotifyService.isPlaybackActive =false;
          setPreviousEnabled(false);
          break;
        case 2:
          MediaNotifyService.isPlaybackActive =true;
          setPlayingState();
          break;
        case 3:
          MediaNotifyService.isPlaybackActive =true;
          setPausedState();
          break;
        case 4:
          MediaNotifyService.isPlaybackActive =false;
          setNextEnabled(false);
          break;
        case 5:
          MediaNotifyService.isPlaybackActive =false;
          setNextEnabled(true);
          break;
        case 6:
          closeMediaNotification();
          break;
        case 10:
          MediaNotifyService.isPlaybackActive =true;
          onPlayButtonClick();
          break;
        // 12 goes to next and 11 to previous, the reverse of the button codes 4 and 3 that those
        // requests then broadcast.
        case 12:
          MediaNotifyService.isPlaybackActive =false;
          sendNextRequest();
          break;
        case 11:
          MediaNotifyService.isPlaybackActive =false;
          sendPreviousRequest();
          break;
        case 16:
        case 17:
          refreshNotification();
          break;
        // Any of the three extras may be absent; updateMetadata keeps the previous value for null
        // or empty ones.
        case 15:
        case 18:
          String image = intent.getStringExtra("image");
          String title = intent.getStringExtra("title");
          String subTitle = intent.getStringExtra("subTitle");
          updateMetadata(title,image,subTitle);
          break;
        case 19:
          int progressMax=intent.getIntExtra("maxProgress",0);
          int progress=intent.getIntExtra("currentProgress",0);
          boolean indeterminate=intent.getBooleanExtra("indeterminate",false);
          updateProgress(progressMax,progress,indeterminate);
          break;
      }
    }
  };

  /**
   * Only progress reaches the session, as the playback position, and the state is always
   * STATE_PLAYING at speed 1.0. With no builder yet it returns early, so a progress update never
   * creates the notification. For example, progress 3000 sets position 3000 and buffered position
   * 3010.
   */
  private void updateProgress(int progressMax,int progress,boolean indeterminate){
    if (mNotificationBuilder == null) {
      return;
    }
    Log.d(mLogTag, "setNotifyProgress: "+progressMax);
    Log.d(mLogTag, "setNotifyProgress: "+progress);
    Log.d(mLogTag, "setNotifyProgress: "+indeterminate);

    PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
      .setState(PlaybackStateCompat.STATE_PLAYING, progress, 1.0f)
      .setBufferedPosition(progress+10)
      .build();
    mMediaSession.setPlaybackState(playbackState);

    updateNotification();
  }


  public class LocalBinder extends Binder {
  }

  private int getAppIconResId(Drawable drawable) {
    try {
      PackageManager packageManager = getPackageManager();
      ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
      return appInfo.icon; // Return the resource ID
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return android.R.drawable.ic_dialog_info; // If retrieval fails, return a default icon
    }
  }

  /**
   * Each button gets an explicit broadcast to MediaNotifyClickReceiver. With request code 0 for
   * all of them, the differing action string is what keeps the PendingIntents for PREVIOUS, PLAY,
   * PAUSE and NEXT apart.
   */
  private PendingIntent createActionIntent(String action) {
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? PendingIntent.FLAG_MUTABLE
      : PendingIntent.FLAG_UPDATE_CURRENT;

    Intent actionIntent = new Intent(mContext, MediaNotifyClickReceiver.class);
    actionIntent.setAction(action);
    return PendingIntent.getBroadcast(mContext, 0, actionIntent, flags);
  }

  /**
   * mClosed is set first so that a Glide callback arriving after the cancel posts nothing and does
   * not call startForeground again.
   */
  private void closeMediaNotification() {
    mClosed = true;
    Log.d(mLogTag, "close: ");
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.cancel(mNotificationId); // Remove the notification

    stopForeground(true);
    mMediaSession.setActive(false);
    mMediaSession.release();
  }

  /**
   * The notification is refreshed before the request goes out, but with the current flags, so the
   * button icons change only when a later code such as 2 or 3 arrives.
   */
  private void sendButtonBroadcast(Context context, int buttonCode) {
    Intent intent = new Intent(uiUpdateAction);
    intent.putExtra(uiButtonExtraKey, buttonCode);
    updateNotification();
    context.sendBroadcast(intent);
  }

  private void refreshNotification() {
    updateNotification();
  }

  private Drawable getAppIconDrawable() {
    try {
      PackageManager packageManager = getPackageManager();
      ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
      return packageManager.getApplicationIcon(appInfo);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return null; // If retrieval fails, return null
    }
  }

  private String getAppName() {
    try {
      PackageManager packageManager = getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
      return appName.toString(); // Return the application name
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return ""; // If retrieval fails, return an empty string
    }
  }

  /**
   * Called on every build. The channel is low importance with no sound, and lock screen visibility
   * is public.
   */
  private String createNotificationChannel() {
    String channelName = getAppName(); // Get app name

    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(
      mChannelId, channelName, NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    channel.setDescription(
      "为保证tts正常运行，请给予通知权限以及允许锁屏通知");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(channel);

    return mChannelId;
  }

  /**
   * Clearing mClosed here lets a rebuild after closeMediaNotification post again.
   */
  private void buildNotification() {
    mClosed = false;
    if ("OPPO".equals(Build.BRAND.toUpperCase())) {
      mNotificationId = 4;
    }

    int flags;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags = PendingIntent.FLAG_MUTABLE;
    } else {
      flags = PendingIntent.FLAG_UPDATE_CURRENT;
    }
    Intent intent = new Intent(getApplicationContext(), mActivityClass);

    PendingIntent launchAppIntent =
      PendingIntent.getActivity(getApplicationContext(), 0, intent, flags);

    Drawable drawable = this.getAppIconDrawable();
    // Compact view indices 0, 1 and 2 refer to the previous, play/pause and next actions that
    // updateNotification adds in that order.
    MediaStyle mediaStyle = new MediaStyle()
        .setShowActionsInCompactView(0, 1, 2)
        .setMediaSession(mMediaSession.getSessionToken());

    // A fresh builder has no actions. Its first updateNotification call takes the else branch,
    // since mNotificationBuilder is now set, so the first post already has buttons.
    mNotificationBuilder =
        new NotificationCompat.Builder(this, createNotificationChannel());
    mNotificationBuilder
        .setContentIntent(launchAppIntent)
        .setContentTitle(this.title)
        .setContentText(this.subtitle)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setShowWhen(false)
        .setOngoing(false)
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setDefaults(Notification.DEFAULT_LIGHTS)
        .setSound(null)
        .setStyle(mediaStyle)
        .setSmallIcon(
          this.getAppIconResId(drawable));


    this.updateNotification();
  }


  /**
   * The notification is posted when the bitmap arrives, or without it when the load fails.
   */
  private void loadArtwork() {
    Glide.with(this)
        .asBitmap()
        .load(imageUrl)
        .override(200, 200) // Set the notification icon size
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(new CustomTarget<Bitmap>() {
          @Override
          public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            if (mClosed) return;
            // Glide's bitmap may be immutable, so setPixel works on a mutable ARGB_8888 copy.
            Bitmap bitmap = resource.copy(Bitmap.Config.ARGB_8888, true);
            for (int x = 0; x < bitmap.getWidth(); x++) {
              for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Color.TRANSPARENT is 0, so only pixels with every channel zero turn white;
                // partly transparent pixels keep their value. At 200 by 200 the loop checks 40000
                // pixels.
                if (pixel == Color.TRANSPARENT) {  // If the pixel is transparent
                  bitmap.setPixel(x, y, Color.WHITE);  // Set to white
                }
              }
            }
            mNotificationBuilder.setLargeIcon(bitmap);
            mNotification = mNotificationBuilder.build();

            // Assigning the field, rather than OR-ing into it, leaves FLAG_NO_CLEAR as the only
            // flag on the built notification.
            mNotification.flags = Notification.FLAG_NO_CLEAR;
            // startForeground binds the notification to the service; the notify call then posts
            // the same id again.
            startForeground(mNotificationId, mNotification);

            mNotificationManager.notify(mNotificationId, mNotification);
          }

          @Override
          public void onLoadCleared(@Nullable Drawable placeholder) {
          }

          @Override
          public void onLoadFailed(@Nullable Drawable errorDrawable) {
            if (mClosed) return;
            mNotification = mNotificationBuilder.build();
            mNotification.flags = Notification.FLAG_NO_CLEAR;
            startForeground(mNotificationId, mNotification);
            mNotificationManager.notify(mNotificationId, mNotification);
          }
        });
  }

  /**
   * A null builder means nothing is built yet, so this routes to buildNotification, which calls
   * back here once the builder exists.
   */
  private void updateNotification() {
    if (mNotificationBuilder == null) {
      this.buildNotification();
    } else {
      String actionPlayPause;
      int drawablePlayPause;
      int drawablePrevious;
      int drawableNext;

      String labelPlayPause;


      if (MediaNotifyService.isPlaying) {
        labelPlayPause="Pause";
        actionPlayPause = "PAUSE"; // Pause button
        drawablePlayPause = R.drawable.music_pause; // Pause icon
      } else {
        labelPlayPause="Play";

        actionPlayPause = "PLAY"; // Play button
        drawablePlayPause = R.drawable.play_circle; // Play icon
      }

      if (MediaNotifyService.hasPrevious) {
        drawablePrevious = R.drawable.skip_back; // Enabled icon
      } else {
        drawablePrevious = R.drawable.music_last_gray; // Disabled (gray) icon
      }

      if (MediaNotifyService.hasNext) {
        drawableNext = R.drawable.skip_forward; // Enabled icon
      } else {
        drawableNext = R.drawable.music_next_gray; // Disabled (gray) icon
      }

      // Clear actions to ensure correct notification button state
      if (!mNotificationBuilder.mActions.isEmpty()) {
        mNotificationBuilder.mActions.clear();
      }
      mNotificationBuilder
        .setContentTitle(this.title) // Set notification title
        .setContentText(this.subtitle) // Set notification content
        .addAction(drawablePrevious, "Previous", this.createActionIntent("PREVIOUS"))
        .addAction(drawablePlayPause, labelPlayPause, this.createActionIntent(actionPlayPause))
        .addAction(drawableNext, "Next", this.createActionIntent("NEXT"));

      // Artwork is reloaded on every update, and the callback is the only place the notification
      // is posted.
      this.loadArtwork();
    }
  }

  /**
   * A null or empty value for any field keeps the previous one.
   */
  public void updateMetadata(String title, String imageUrl, String subTitle) {
    if (title != null && !title.isEmpty()) {
      this.title = title;
    }
    if (imageUrl != null && !imageUrl.isEmpty()) {
      this.imageUrl = imageUrl;
    }
    if (subTitle != null && !subTitle.isEmpty()) {
      this.subtitle = subTitle;
    }
    this.updateNotification();
  }

  /**
   * Sets the static flag, so the next icon is chosen from it on this and every later rebuild.
   */
  public void setNextEnabled(boolean enabled) {
    hasNext = enabled;
    Log.d(mLogTag, "next: "+enabled);

    this.updateNotification();
  }

  public void setPreviousEnabled(boolean enabled) {
    hasPrevious = enabled;
    this.updateNotification();
  }

  /**
   * When next is disabled the tap does nothing: no broadcast goes out and the notification is not
   * refreshed.
   */
  public void sendNextRequest() {
    if (hasNext) {
      this.sendButtonBroadcast(this.getApplicationContext(), 4);
    }
  }

  public void setPausedState() {
    isPlaying = false;
    this.updateNotification();
  }

  public void setPlayingState() {
    isPlaying = true;
    this.updateNotification();
  }

  /**
   * While the notification shows playing, the tap asks for pause (code 2); otherwise it asks for
   * play (code 1).
   */
  public void onPlayButtonClick() {
    // Play and pause in one button
    Log.d(mLogTag, "playBtnClick: ");
    if (isPlaying) {
      this.sendButtonBroadcast(this.getApplicationContext(), 2);
    } else {
      this.sendButtonBroadcast(this.getApplicationContext(), 1);
    }
  }

  public void sendPreviousRequest() {
    if (hasPrevious) {
      this.sendButtonBroadcast(this.getApplicationContext(), 3);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The binder carries no methods, so bound clients cannot call into the service through it.
    return new LocalBinder();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context from ReflectUtils is kept for the action PendingIntents built in
    // createActionIntent.
    mContext= ReflectUtils.getApplicationContext();
    mNotificationManager = getSystemService(NotificationManager.class);
    // The session token is needed by MediaStyle in buildNotification, so the session must exist
    // before any build.
    mMediaSession = new MediaSessionCompat(getApplicationContext(), "media_session_tag");
    mMediaSession.setFlags(
      MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mMediaSession.setActive(true);
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction(serviceAction);
      // Registration errors are logged and swallowed, and the service then runs without receiving
      // any codes.
      ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }catch (Exception e){
      Log.d(mLogTag, "init: "+e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The receiver is unregistered before closing, so no code can reach a released session.
    unregisterReceiver(actionReceiver);
    this.closeMediaNotification();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      try {
        // A missing bundle throws inside the try and is caught; the old text is kept and the
        // notification is still rebuilt.
        Bundle bundle=intent.getExtras();
        title=bundle.getString("title");
        imageUrl=bundle.getString("image");
        subtitle=bundle.getString("subTitle");

      }catch (Exception e){
        Log.d(mLogTag, "init: "+e);
      }
    }
    this.buildNotification();
    return super.onStartCommand(intent, flags, startId);
  }
}
