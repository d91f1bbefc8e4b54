/*
 * Runs one module method inside a Robolectric test and prints everything it produces. main stores
 * the arguments as system properties and runs the single test run through JUnit, exiting 0 only
 * when it passed. run fakes device storage, granted permissions and a WiFi link, then builds a
 * page activity and a WXSDKInstance. It finds the method by name, turns the JSON arguments into
 * parameters through convert, and invokes it. It then keeps the main looper moving for the given
 * seconds, while handOnStartedActivity drives any screen the module opened for result; print
 * writes each return value, callback payload and global event as one JSON line.
 */
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: one page activity, a WXSDKInstance around it, one module, one call.
 * Arguments: module class, method name, JSON array of the non-callback arguments, seconds to keep running.
 * Callback parameters become printers; every callback payload and global event is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static void main(String[] args) {
        System.setProperty("host.module", args[0]);
        System.setProperty("host.method", args[1]);
        // args[2] and args[3] may be missing or empty, in which case the arguments default to an
        // empty array and the wait to one second; for example, "com.a.M chooseFile [{\"count\":2}]
        // 0.5" passes one object and waits half a second.
        System.setProperty("host.args", args.length > 2 && !args[2].isEmpty() ? args[2] : "[]");
        System.setProperty("host.seconds", args.length > 3 && !args[3].isEmpty() ? args[3] : "1");
        // The test reads its inputs back from these properties, because JUnit builds the test
        // class itself and passes it no arguments.
        Result result = new JUnitCore().run(Request.method(HostExample.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void print(String kind, String name, Object data) {
        // The ordered JSONObject keeps the kind key before data, so a callback named chooseFile
        // that receives a list prints as {"callback":"chooseFile","data":[...]}.
        JSONObject line = new JSONObject(true);
        line.put(kind, name);
        line.put("data", data);
        System.out.println(JSON.toJSONString(line));
    }

    private static UniJSCallback uniCallback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print("callback", name, data);
            }

            // Keep-alive payloads print the same way, so a callback that is called many times
            // gives one line per call.
            @Override
            public void invokeAndKeepAlive(Object data) {
                print("callback", name, data);
            }
        };
    }

    private static UTSCallback utsCallback(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // A single argument prints as itself; none or several print as the whole argument
                // array.
                print("callback", name, args.length == 1 ? args[0] : args);
                return null;
            }
        };
    }

    /** Turns one JSON value into the parameter's type, as the host's bridge does. */
    private static Object convert(Object value, Class<?> type, Type generic, String name) throws Exception {
        // Callback parameters get a printer before the null check, so they never need a JSON
        // value; name is the method name at top level and the field name inside an object.
        if (type == UniJSCallback.class) return uniCallback(name);
        if (UTSCallback.class.isAssignableFrom(type)) return utsCallback(name);
        if (value == null) return null;
        // The JSON value must be an array here; its elements go in without conversion.
        if (UTSArray.class.isAssignableFrom(type)) {
            UTSArray<Object> array = new UTSArray<>();
            array.addAll((JSONArray) value);
            return array;
        }
        if (UTSJSONObject.class.isAssignableFrom(type)) {
            // The object type needs a no-argument constructor.
            UTSJSONObject object = (UTSJSONObject) type.getDeclaredConstructor().newInstance();
            JSONObject fields = (JSONObject) value;
            // Each callback field of the class and its superclasses below UTSJSONObject is added
            // to the parsed object with a placeholder value, so the loop below gives each one a
            // printer even when the JSON leaves it out; this changes the parsed argument itself.
            for (Class<?> c = type; c != UTSJSONObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (UTSCallback.class.isAssignableFrom(field.getType())) fields.put(field.getName(), true);
                }
            }
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                Field field = findField(type, entry.getKey());
                // Keys that match no instance field are stored as dynamic entries, and matching
                // fields are converted recursively against their own declared type.
                if (field == null) {
                    object.set(entry.getKey(), entry.getValue());
                } else {
                    field.setAccessible(true);
                    field.set(object, convert(entry.getValue(), field.getType(), field.getGenericType(), entry.getKey()));
                }
            }
            return object;
        }
        // A Number parameter takes the parsed value as it is, for example an Integer or a
        // BigDecimal, without a cast.
        if (type == Number.class) return value;
        // Everything else goes through the fastjson cast with the generic type, so the elements of
        // a List<String> parameter are converted too.
        return TypeUtils.cast(value, generic, null);
    }

    private static Field findField(Class<?> type, String name) {
        // Searches from the class upward and stops before UTSJSONObject, so only the module's own
        // declared fields match; static fields are skipped, and the first match, nearest the
        // subclass, wins.
        for (Class<?> c = type; c != null && c != UTSJSONObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        // the device's storage: one volume, its documents provider and media store (stand-ins in stubs/)
        ShadowEnvironment.addExternalDir("emulated/0");
        // Both providers are registered under their authorities, so content resolver calls made by
        // the module reach them.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // the user has allowed what the app asks for, all-files access too
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission that the manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // The all-files access app op is set to allowed for this app's uid and package.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        connectWifiOnThisMachine(app);
        // setup() takes the activity through create, start and resume, so it can start other
        // screens.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setGlobalEventListener((event, data) -> print("event", event, data));

        Class<?> moduleClass = Class.forName(System.getProperty("host.module"));
        String methodName = System.getProperty("host.method");
        Method method = null;
        // With overloads, the last public method of that name in getMethods order wins, and that
        // order is not specified.
        for (Method m : moduleClass.getMethods()) {
            if (m.getName().equals(methodName)) method = m;
        }
        if (method == null) throw new NoSuchMethodException(methodName);
        // a UTS module's top-level function is static: no instance
        Object module = Modifier.isStatic(method.getModifiers()) ? null : moduleClass.getDeclaredConstructor().newInstance();
        // The module gets the SDK instance before the call, so a module that reaches the page
        // through it finds this activity.
        if (module instanceof WXModule) ((WXModule) module).mWXSDKInstance = instance;
        if (module instanceof UniModule) ((UniModule) module).mUniSDKInstance = instance;

        JSONArray jsonArgs = JSON.parseArray(System.getProperty("host.args"));
        Class<?>[] types = method.getParameterTypes();
        Object[] callArgs = new Object[types.length];
        int next = 0;
        // Callback parameters take no JSON value, so the JSON values fill only the other
        // parameters, in order. For (JSONObject, UniJSCallback) and [{...}], the object goes to
        // the first parameter and a printer named after the method to the second. Surplus values
        // are ignored and missing ones become null.
        for (int i = 0; i < types.length; i++) {
            boolean isCallback = types[i] == UniJSCallback.class || UTSCallback.class.isAssignableFrom(types[i]);
            Object value = isCallback || next >= jsonArgs.size() ? null : jsonArgs.get(next++);
            callArgs[i] = convert(value, types[i], method.getGenericParameterTypes()[i], methodName);
        }
        Object returned = method.invoke(module, callArgs);
        if (method.getReturnType() != void.class) print("return", methodName, returned);

        // Fractional seconds are allowed: "0.5" keeps the loop going for 500 ms.
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("host.seconds")) * 1000);
        while (System.currentTimeMillis() < end) {
            // Each round sleeps 20 ms of real time, letting background threads work, then moves
            // the paused main looper on by the same 20 ms so that posted and delayed tasks run; a
            // task delayed by 300 ms runs after about 15 rounds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked every round, so a screen the module opened is run soon after it was
            // requested.
            handOnStartedActivity(activity, module);
        }
        // Runs whatever is still queued and due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's WiFi is connected, its address 127.0.0.1, so a served job is reached on this machine. */
    private static void connectWifiOnThisMachine(Context app) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports an active, connected WiFi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        // The link gets the loopback address and a default route through it on wlan0, and is
        // attached to the active network so link-property queries see it.
        link.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.1"), "wlan0", RouteInfo.RTN_UNICAST));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Connection info with a fixed SSID completes the connected WiFi state.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HostExample");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A screen the module opened for result is shown, and its result handed back to the module. */
    private static void handOnStartedActivity(Activity page, Object module) throws Exception {
        // Takes the next started-for-result intent off the queue, so each request is handled once;
        // implicit intents, such as a settings action, have no component and get no result.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        if (started == null || started.intent.getComponent() == null) return;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        // Builds the named screen with the original intent and brings it up, so it sees the same
        // extras.
        Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        // Waits up to 10 seconds of real time, moving the main looper along, for the screen to
        // call finish.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A screen that did not finish in time, or a module that is not a UniModule, gets no
        // result; otherwise the module receives the original request code with the screen's result
        // code and intent.
        if (screen.isFinishing() && module instanceof UniModule) {
            ShadowActivity shadow = shadowOf(screen);
            Intent data = shadow.getResultIntent();
            ((UniModule) module).onActivityResult(started.requestCode, shadow.getResultCode(), data);
        }
    }
}
