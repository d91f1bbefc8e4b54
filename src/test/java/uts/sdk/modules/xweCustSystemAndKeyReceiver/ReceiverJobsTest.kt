/*
 * Tests the receiver module's JS entry points: system broadcasts, network changes, media keys,
 * audio focus and system info. Each test passes a Cb that records every MegOption payload, then
 * drives events through real broadcasts, shadow services or the framework's own callback objects
 * and compares the codes reported. Creates and offs answer with their own codes, and negative
 * codes answer an off with nothing registered, a create with no types or a failed request, as the
 * asserted lists show.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ReceiverJobsTest {
    /** The page's callback: keeps every payload. */
    class Cb : UTSCallback() {
        /**
         * Every payload in order; codes maps them to ints, and data reads a key from the newest
         * payload's data, which must not be null.
         */
        val got = mutableListOf<MegOption>()
        override fun invoke(vararg args: Any?): Any? { got.add(args[0] as MegOption); return null }
        val codes get() = got.map { it.code.toInt() }
        fun data(key: String) = got.last().data!!.toMap()[key]
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    // the module keeps the app context of its first use (Index.kt); read its audio state through it
    private val audio = context.getSystemService(AudioManager::class.java)!!
    private val module = XWECustSystemAndKeyReceiverByJs()

    /**
     * Builds the option from the given type names, possibly none, and the callback.
     */
    private fun opt(cb: Cb, vararg types: String) = BroadcastArrOptionJSONObject().apply { type = utsArrayOf(*types); callback = cb }
    /**
     * Broadcasts to the app, then runs the main looper for waitMs of virtual time so delayed
     * reports can fire.
     */
    private fun send(intent: Intent, waitMs: Long = 0) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs))
    }
    private fun volume(level: Int) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
        // Waits 100 ms after the broadcast, so the volume report is out before the next step.
        send(Intent("android.media.VOLUME_CHANGED_ACTION"), 100)
    }
    private fun key(action: Int, code: Int) = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code))

    @Test
    fun broadcastReceiverReportsEachSystemEventUntilRemoved() {
        val cb = Cb()
        // With nothing registered, turning one type off answers -101; creating with an empty type
        // list answers -100.
        module.offBroadcastReceiverByJs(opt(cb, "ACTION_SCREEN_OFF_ON"))
        module.createBroadcastReceiverByJs(opt(cb))
        assertEquals(listOf(-101, -100), cb.codes)
        cb.got.clear()

        // Volume starts at 5, so the later 7 and then 3 report up (104) and then down (105).
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        module.createBroadcastReceiverByJs(opt(cb, "ACTION_SCREEN_OFF_ON", "VOLUME_CHANGED_ACTION", "ACTION_HEADSET_PLUG",
            "ACTION_ACL_CONNECTED_DISCONNECTED", "ACTION_BATTERY_CHANGED", "ACTION_TIME_CHANGED", "ACTION_AUDIO_BECOMING_NOISY", "ACTION_MEDIA_BUTTON"))
        send(Intent(Intent.ACTION_SCREEN_OFF)); send(Intent(Intent.ACTION_SCREEN_ON))
        volume(7); volume(3)
        send(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1)); send(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0))
        send(Intent(BluetoothDevice.ACTION_ACL_CONNECTED)); send(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        // Level 45 on a scale of 50 is reported as the Float 90, i.e. 45 * 100 / 50; the charging
        // status gives chargeState true.
        send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertEquals(90f, cb.data("battery")); assertEquals(true, cb.data("chargeState"))
        // The four time broadcasts get 111 to 114 in turn; becoming-noisy then reports 109, the
        // same code as the Bluetooth disconnect.
        listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_TICK, Intent.ACTION_DATE_CHANGED,
            AudioManager.ACTION_AUDIO_BECOMING_NOISY).forEach { send(Intent(it)) }
        send(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)); send(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT))
        // ACTION_MEDIA_BUTTON among the types: no creation answer; a key press only reports its down action
        assertEquals(listOf(102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 109, 202), cb.codes)
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, cb.data("keyCode"))

        cb.got.clear()
        // After the screen type is turned off, its broadcast reports nothing while a time tick
        // still reports 113; after ALL nothing reports, and a later off for any type answers -101.
        module.offBroadcastReceiverByJs(opt(cb, "ACTION_SCREEN_OFF_ON"))
        send(Intent(Intent.ACTION_SCREEN_OFF)); send(Intent(Intent.ACTION_TIME_TICK))
        module.offBroadcastReceiverByJs(opt(cb, "ALL"))
        send(Intent(Intent.ACTION_TIME_TICK))
        module.offBroadcastReceiverByJs(opt(cb, "ACTION_TIME_CHANGED"))
        assertEquals(listOf(101, 113, 101, -101), cb.codes)
    }

    @Test
    fun broadcastReceiverEdgeRules() {
        val cb = Cb()
        // Volume starts at 4; the steps to 6 and then 2 inside one window give a single down
        // (105), as 2 is below the start.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        module.createBroadcastReceiverByJs(opt(cb, "VOLUME_CHANGED_ACTION", "ACTION_HEADSET_PLUG", "ACTION_ACL_CONNECTED_DISCONNECTED"))
        // Bluetooth on API 31+ names the missing BLUETOOTH_CONNECT permission in the creation answer
        assertEquals(listOf("android.permission.BLUETOOTH_CONNECT"), cb.data("permisArr"))
        // several steps within 100 ms are one report, judged on the volume when it fires
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0); send(Intent("android.media.VOLUME_CHANGED_ACTION"), 50)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0); send(Intent("android.media.VOLUME_CHANGED_ACTION"), 100)
        // unchanged volume at the top still says "up", at 0 says "down"; a plug event without state says "inserted"
        volume(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); volume(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        volume(0); volume(0)
        send(Intent(AudioManager.ACTION_HEADSET_PLUG))
        module.offBroadcastReceiverByJs(opt(cb, "ALL"))
        // Create 100, one merged down, two ups at the maximum, two downs at zero, inserted (106),
        // then 101 for turning all off.
        assertEquals(listOf(100, 105, 104, 104, 105, 105, 106, 101), cb.codes)

        // a second registration for another type still reports the first type's events once
        cb.got.clear()
        module.createBroadcastReceiverByJs(opt(cb, "ACTION_SCREEN_OFF_ON"))
        module.createBroadcastReceiverByJs(opt(cb, "ACTION_HEADSET_PLUG"))
        send(Intent(Intent.ACTION_SCREEN_OFF))
        module.offBroadcastReceiverByJs(opt(cb, "ALL"))
        // Both creates answer 100 and the single screen-off broadcast reports 102 once, not once
        // per registration.
        assertEquals(listOf(100, 100, 102, 101), cb.codes)
    }

    @Test
    fun networkChangeListener() {
        val cb = Cb()
        // The module registers exactly one network callback, which the test then calls directly
        // instead of changing connectivity.
        module.createNetworkChangeListenerByJs(cb)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val registered = shadowOf(cm).networkCallbacks.single()
        val net = cm.activeNetwork!!
        // Marks the active network as cellular so the available report can name its transport.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) })
        registered.onAvailable(net)
        assertEquals("available", cb.data("change")); assertEquals(true, cb.data("isConnected")); assertEquals("cellular", cb.data("networkType"))
        registered.onLost(net)
        assertEquals(false, cb.data("isConnected")); assertEquals("none", cb.data("networkType"))
        val off = Cb()
        module.offNetworkChangeListenerByJs(off)
        registered.onLost(net)
        // Available 400, lost 402, then 402 again because the removed callback object, called by
        // hand, still reaches cb; off answers 401 on its own callback.
        assertEquals(listOf(400, 402, 402), cb.codes); assertEquals(listOf(401), off.codes)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun mediaKeyListener() {
        val cb = Cb()
        module.createMediaKeyListenerByJs(cb)
        // The session sits in a private field of mRegisterMediaSessionCompat, read by reflection;
        // after off it is null again.
        val field = RegisterMediaSessionCompat::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
        val session = field.get(mRegisterMediaSessionCompat) as MediaSessionCompat
        assertTrue(session.isActive)
        // a press as the system hands it to the session's binder stub
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session.mediaSession)
        stub.javaClass.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java, Intent::class.java,
            Int::class.java, ResultReceiver::class.java).invoke(stub, "system", 0, 0, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), 0, null)
        // Runs whatever the press posted to the main looper before the report is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, cb.data("keyCode"))
        assertEquals(mCommon.mediaKeyMsg(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), cb.data("msg"))
        val off = Cb()
        module.offMediaKeyListenerByJs(off)
        // Create 200, key 202; off answers 201 on the off callback.
        assertEquals(listOf(200, 202), cb.codes); assertEquals(listOf(201), off.codes)
        assertNull(field.get(mRegisterMediaSessionCompat))
    }

    @Test
    fun audioFocusListenerAndRequest() {
        val focus = shadowOf(audio)
        val cb = Cb()
        module.createAudioFocusListenerByJs(cb)
        // The listener from the module's last focus request is called directly with each focus
        // change.
        val listener = focus.lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener!!
        listOf(AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK).forEach { listener.onAudioFocusChange(it) }
        val req = Cb()
        module.requestAudioFocusByJs(req)
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED); module.requestAudioFocusByJs(req)
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED); module.requestAudioFocusByJs(req)
        val off = Cb()
        module.offAudioFocusListenerByJs(off)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // 300 for create, then gain 304, loss 305, transient loss 306, can-duck 307; the gain sent
        // after off reports nothing.
        assertEquals(listOf(300, 304, 305, 306, 307), cb.codes)
        // Requests answer 302 with the shadow's default response, 303 when delayed, -302 when
        // failed; off answers 301 and abandons the request.
        assertEquals(listOf(302, 303, -302), req.codes); assertEquals(listOf(301), off.codes)
        assertTrue(focus.lastAbandonedAudioFocusRequest != null)
        // With the create's focus request failing, the last report on cb is -300, and off accepts
        // a null callback.
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        module.createAudioFocusListenerByJs(cb)
        module.offAudioFocusListenerByJs(null)
        assertEquals(-300, cb.codes.last())
    }

    @Test
    fun systemInfo() {
        val info = module.getSystemInfoByJs()
        assertEquals(Build.MODEL, info.model); assertEquals(Build.VERSION.SDK_INT, info.sdkVersion)
        // The asserted target SDK is 30, the value this test build reports for the app.
        assertEquals(app.packageName, info.appPackageName); assertEquals(30, info.appTargetSdkVersion)
    }
}
