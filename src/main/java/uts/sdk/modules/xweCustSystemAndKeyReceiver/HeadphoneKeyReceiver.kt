/*
 * Turns the plugin's named event types into Android broadcast actions, listens for them, and
 * forwards each received broadcast to the callback stored under its type in GlobalData.
 * registerReceiver adds actions to one shared IntentFilter, stores a callback per type, and then
 * registers the receiver again with the app-wide context from Index.kt. unregisterReceiver drops
 * callbacks and tears the registration down only once GlobalData holds none. onReceive maps each
 * action back to its type name and a CodeState result, so the type strings used in both methods
 * must match the ones looked up there. currentValue carries the last music volume between
 * registration and volume broadcasts.
 */
package uts.sdk.modules.xweCustSystemAndKeyReceiver

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Parcelable
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.UTSJSONObject

class HeadphoneKeyReceiver : BroadcastReceiver() {
  
  /**
   * Last seen STREAM_MUSIC volume. It is set when VOLUME_CHANGED_ACTION is registered and after
   * each volume broadcast, so each change is compared with the reading before it.
   */
  private var currentValue: Int = 0
  
  /**
   * 注册事件状态
   */
  private var registerReceiverState: Boolean = false
  
  /**
   * 注册事件过滤器
   */
  private var filter: IntentFilter? = null
  
  /**
   * Maps a permission group name such as "blue" to false while its permission is not granted; it
   * is emptied at the start of every register and unregister call.
   */
  private var permisInventory = Map<String,Boolean>() //权限库存
  
  /**
   * 注册广播
   */
  fun registerReceiver(headphoneKeyReceiver: HeadphoneKeyReceiver, option: BroadcastArrOption) {
    // An empty type list fails at once, before the filter, the callbacks or the registration are
    // touched.
    if (option.type.length == 0) {
      if (option.callback != null) {
        option.callback!!.invoke(GlobalData.instance.callbackOptions(mCodeState.CREATE_BROADCAST_FAILED))
      }
      return
    }
    
    permisInventory.clear()
    //所有的权限返回提示
    var permisArr: UTSArray<String> = UTSArray()
    //初始化过滤器
    if (filter == null) {
      // The filter lives across calls, so a second registerReceiver adds its actions to those
      // already present instead of replacing them.
      filter = IntentFilter()
    }
    //监听媒体按键是否要权限 没有权限需要注册
    var isPermis = true
    for (item in option.type) {
      if (item == "ACTION_MEDIA_BUTTON") {
        filter?.addAction("android.intent.action.MEDIA_BUTTON")
        // Any ACTION_MEDIA_BUTTON entry suppresses the CREATE_BROADCAST_SUCCESS callback below for
        // the whole call, but the receiver is still registered.
        isPermis = false
        //后续存在其他的注册需要重新判断isPermis变量进行下面的返回
      }
      if (item == "ACTION_SCREEN_OFF_ON") {
        filter?.addAction("android.intent.action.SCREEN_OFF")
        filter?.addAction("android.intent.action.SCREEN_ON")
      }
      if (item == "VOLUME_CHANGED_ACTION") {
        filter?.addAction("android.media.VOLUME_CHANGED_ACTION")
        // Seeds the baseline that onReceive compares the next volume reading against.
        currentValue = getStreamVolume()
      }
      if (item == "ACTION_HEADSET_PLUG") {
        filter?.addAction(AudioManager.ACTION_HEADSET_PLUG)
      }
      if (item == "ACTION_ACL_CONNECTED_DISCONNECTED") {
        filter?.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter?.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // BLUETOOTH_CONNECT is checked only on Android 12 (API level S) and above; a missing grant
        // is reported in permisArr and does not stop registration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
          //需要权限
          val permis = permisInventoryStorage("blue", "android.permission.BLUETOOTH_CONNECT")
          if(permis != ""){
            permisArr.push(permis)
          }
        }
      }
      if (item == "ACTION_AUDIO_BECOMING_NOISY") {
        filter?.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
      }
      if (item == "ACTION_BATTERY_CHANGED") {
        filter?.addAction(Intent.ACTION_BATTERY_CHANGED)
      }
      //监听修改时间
      if (item ==  "ACTION_TIME_CHANGED"){
        filter?.addAction(Intent.ACTION_TIME_CHANGED)
        filter?.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        filter?.addAction(Intent.ACTION_TIME_TICK)
        filter?.addAction(Intent.ACTION_DATE_CHANGED ) //设置天
      }
      
      
      
      // Runs for every entry, including unrecognized ones, and stores this call's single callback
      // under that type name; onReceive later looks callbacks up by these same names.
      val options: BroadcastOption = BroadcastOption( item, option.callback)
      GlobalData.instance.setBroadcastCallBack(options) //设置全局通讯函数
    }
    
    //申请返回剩余库存权限
    if(isPermis){
      //有权限注册 返回提示
      val dataMap = UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf<Any?>("permisArr", permisArr))))
      // permisArr lists the permission names that are still not granted, and it is empty when all
      // of them are held.
      option.callback?.invoke(GlobalData.instance.callbackOptions(mCodeState.CREATE_BROADCAST_SUCCESS,dataMap))
    }

    // Registered again with the grown filter; the earlier registration goes first, so no event
    // arrives twice.
    if (registerReceiverState) context.unregisterReceiver(headphoneKeyReceiver)
    // filter is non-null here because it is created above whenever it is missing.
    context.registerReceiver(headphoneKeyReceiver, filter!!)
    registerReceiverState = true
  }
  
  
  /**
   * 注销当前实例注册的广播
   */
  fun unregisterReceiver(headphoneKeyReceiver: HeadphoneKeyReceiver, option: BroadcastArrOption) {
    // Fails when nothing has been registered yet or when no types are given.
    if (!registerReceiverState || option.type.length == 0) {
      option.callback?.invoke(GlobalData.instance.callbackOptions(mCodeState.OFF_BROADCAST_FAILED))
      return
    }
    permisInventory.clear()
    var isPermis = true
    for (item in option.type) {
      if (item ==  "ACTION_MEDIA_BUTTON"){
        isPermis = false
      }
      // Each type's callback is deleted by name; "ALL" also clears every stored callback.
      GlobalData.instance.delBroadcastCallBack(item)
      if (item == "ALL") {
        GlobalData.instance.clearBroadcastCallBack()
      }
    }

    if(isPermis){
      option.callback?.invoke(GlobalData.instance.callbackOptions(mCodeState.OFF_BROADCAST_SUCCESS))
    }

    // The receiver is unregistered and the filter dropped only when no callbacks remain. Until
    // then, actions added earlier stay in the filter.
    if (GlobalData.instance.getBroadcastSize() == 0) {
      context.unregisterReceiver(headphoneKeyReceiver)
      filter = null
      registerReceiverState = false
    }
  }
  
  /**
   * 当前方法是否存在库存
   */
  fun permisInventoryStorage(type:String,permis:String):String{
    // Returns the permission name when it is not granted and records type as false. Returns an
    // empty string when it is granted and removes any earlier record for type. Callers push only
    // non-empty results.
    val isPermis = checkSystemPermissionGranted(permis)
    if(!isPermis){
      permisInventory.set(type, isPermis)
      return permis
    }else {
        if(permisInventory.has(type)){
          permisInventory.delete(type)
        }
      return ""
    }
  }
  /**
   * 判断是否有系统权限
   */
  fun checkSystemPermissionGranted(permis:String): Boolean {
      val result = ContextCompat.checkSelfPermission(
        context,
        permis
      )
      // Any result other than PERMISSION_GRANTED, such as a denial, gives false.
      return result == PackageManager.PERMISSION_GRANTED
  }

  /**
   * 获取当前音乐音量（STREAM_MUSIC）
   */
  fun getStreamVolume():Int{
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)//当前音量
    return currentVolume
  }


  /**
   * 获取系统声音最大值
   */
  fun getStreamMaxVolume():MaxVolumeData{
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Bundles the maximum index of the music, ring and alarm streams; onReceive uses
    // MaxMusicVolume to treat reaching the top as an increase.
    val data = MaxVolumeData(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
    return data
  }



  
  /**
   * 广播接受者实现
   */
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.getAction()
    if (action == null) {
      return
    }
    if (action == "android.intent.action.MEDIA_BUTTON") {
      val keyEvent: KeyEvent = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
      //获取一次操作 ***1 有单击事件 但是会有桌面切换 所以使用action 0 one
      if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
        // Only key-down events reach here, so a press and its release give one callback;
        // mediaKeyMsg turns the key code into the message text.
        val keyCode = keyEvent.getKeyCode()
        val mediaKeyObjMap = UTSJSONObject(Map<String, Any?>(utsArrayOf(
          utsArrayOf<Any?>("msg", mCommon.mediaKeyMsg(keyCode)),
          utsArrayOf<Any?>("keyCode", keyCode)
        )))
        //设置消息 mCodeState
        val option: MegOption = GlobalData.instance.callbackOptions(mCodeState.MEDIAKEY_ON_SUCCESS, mediaKeyObjMap)
        GlobalData.instance.getBroadcastCallBack("ACTION_MEDIA_BUTTON", option)
        //调用回调
      }
    } else if (action == "android.intent.action.SCREEN_OFF") {
      //设置消息 mCodeState
      var option: MegOption = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_SHUTDOWN_SCREEN)
      // Screen off and screen on share the ACTION_SCREEN_OFF_ON callback and differ only in their
      // code state.
      GlobalData.instance.getBroadcastCallBack("ACTION_SCREEN_OFF_ON", option)
      //调用回调
    } else if (action == "android.intent.action.SCREEN_ON") {
      //设置消息 mCodeState
      val option = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_BRIGHT_SCREEN)
      GlobalData.instance.getBroadcastCallBack("ACTION_SCREEN_OFF_ON", option)
      //调用回调
    } else if (action == "android.media.VOLUME_CHANGED_ACTION") {
      // The comparison runs inside the block handed to GlobalData.instance.debounce with 100. It
      // reads the volume when the block runs, not from the intent.
      GlobalData.instance.debounce( {
        val nowAudioStream = getStreamVolume()
        val audioMaxStream = getStreamMaxVolume()
          //设置消息 mCodeState
          var option: MegOption = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_VOLUME_ADD)
          //加
          if (currentValue < nowAudioStream || nowAudioStream == audioMaxStream.MaxMusicVolume) {
            // Example: with a baseline of 5, a reading of 7 gives ADD and a reading of 3 gives
            // SUB. An unchanged middle level keeps the ADD default, while sitting at the maximum
            // or at 0 gives ADD or SUB respectively.
            option = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_VOLUME_ADD)
          }
          //减
          if (currentValue > nowAudioStream || nowAudioStream == 0) {
            option = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_VOLUME_SUB)
          }
        // The baseline is updated before the callback fires, so the next broadcast is compared
        // with this reading.
        currentValue = nowAudioStream
        GlobalData.instance.getBroadcastCallBack("VOLUME_CHANGED_ACTION", option)
      }, 100)
    } else if (action == AudioManager.ACTION_HEADSET_PLUG) {
      // state is 1 when plugged in and 0 when unplugged; a missing extra reads as -1 and keeps the
      // INSERT default.
      val state = intent.getIntExtra("state", -1)
      var option: MegOption = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_WIRED_HEADSET_INSERT)
      if (state == 1) {
        option = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_WIRED_HEADSET_INSERT)
      }
      if (state == 0) {
        option = GlobalData.instance.callbackOptions(mCodeState.BROADCAST_WIRED_HEADSET_EXTRACT)
      }
      GlobalData.instance.getBroadcastCallBack("ACTION_HEADSET_PLUG", option)
    } else if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
      // Both ACL events go to the one ACTION_ACL_CONNECTED_DISCONNECTED callback and are told
      // apart by their code state.
      GlobalData.instance.getBroadcastCallBack("ACTION_ACL_CONNECTED_DISCONNECTED", GlobalData.instance.callbackOptions(mCodeState.BROADCAST_BLUE_DEVICE_CONNECT))
      //调用回调
    } else if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
      GlobalData.instance.getBroadcastCallBack("ACTION_ACL_CONNECTED_DISCONNECTED", GlobalData.instance.callbackOptions(mCodeState.BROADCAST_BLUE_DEVICE_DISCONNECT))
      //调用回调
    } else if (action == Intent.ACTION_BATTERY_CHANGED) {
      val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
      // Example: level 45 with scale 100 gives 45.0. The multiplication happens in Int before the
      // float division.
      var batteryValue = (level * 100).toFloat() / scale //电量百分比
      // A FULL status counts as charging, along with CHARGING.
      val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
      //充电中或者满电充当充电状态
      val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                       status == BatteryManager.BATTERY_STATUS_FULL
      // An anonymous UTSJSONObject subclass carries battery and chargeState as its fields.
      val dataObj = object : UTSJSONObject() {


        var battery: Float = batteryValue

        var chargeState: Boolean = isCharging

      }
      GlobalData.instance.getBroadcastCallBack("ACTION_BATTERY_CHANGED", GlobalData.instance.callbackOptions(mCodeState.BROADCAST_BATTERY_STATE, dataObj))
      //调用回调
    } else if(action == Intent.ACTION_TIME_CHANGED){
      // Time, timezone, per-minute tick and date changes all report to the ACTION_TIME_CHANGED
      // callback, each with its own code state.
      GlobalData.instance.getBroadcastCallBack("ACTION_TIME_CHANGED",GlobalData.instance.callbackOptions(mCodeState.BROADCAST_TIME_CHANGED))
    } else if (action == Intent.ACTION_TIMEZONE_CHANGED){
      GlobalData.instance.getBroadcastCallBack("ACTION_TIME_CHANGED",GlobalData.instance.callbackOptions(mCodeState.BROADCAST_TIMEZONE_CHANGED))
    }else if (action == Intent.ACTION_TIME_TICK){
      GlobalData.instance.getBroadcastCallBack("ACTION_TIME_CHANGED",GlobalData.instance.callbackOptions(mCodeState.BROADCAST_TIME_TICK))
    }else if (action == Intent.ACTION_DATE_CHANGED){
      GlobalData.instance.getBroadcastCallBack("ACTION_TIME_CHANGED",GlobalData.instance.callbackOptions(mCodeState.BROADCAST_DATE_CHANGED))
    } else if (action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
      //设置消息 mCodeState
      GlobalData.instance.getBroadcastCallBack("ACTION_AUDIO_BECOMING_NOISY", GlobalData.instance.callbackOptions(mCodeState.BROADCAST_BLUE_DEVICE_DISCONNECT))
      //调用回调
    }
  }
}
