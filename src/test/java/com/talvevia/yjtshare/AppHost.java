/*
 * Base class for Robolectric tests. It supplies behaviour that the Android host has and the test
 * runtime lacks, together with shared helpers. resetHost runs before every test: it clears app
 * statics and library singletons that would otherwise survive from test to test in one sandbox,
 * and it registers a real ReceiveMsgService binder for bindService. The helpers start MainActivity
 * and drain the main looper, call the page's JavaScript bridge by reflection, read and click
 * dialog text by walking the view tree, and poll conditions while moving the fake clock forward.
 * The WeChat shadow records requests instead of handing them to another app.
 */
package com.talvevia.yjtshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvevia.yjtshare.util.ApiUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the Android host does and Robolectric doesn't, shared by the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected Application app;

    @Before
    public void resetHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // app classes keep their statics across tests in one sandbox, as a process would across starts
        ApiUtil.ApiUrl = "";
        ApiUtil.IsVersionChecked = false;
        MainActivity.isSuccess = false;
        MyApplication.activities.clear();
        // Nulling EventBus's private default instance makes the next getDefault build a new bus,
        // which drops the subscribers left by earlier tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        WeChat.sent.clear();
        // FileProvider caches its roots per process, but each test has its own external files dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // bindService hands onServiceConnected the service's real binder, as Android does
        ReceiveMsgService service = Robolectric.buildService(ReceiveMsgService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReceiveMsgService.class), service.onBind(null));
    }

    protected MainActivity main(Intent intent) {
        // setup drives the activity through create, start, resume and visible; idle then runs the
        // work the activity posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected Intent intent(String extra, String value) {
        return new Intent(app, MainActivity.class).putExtra(extra, value);
    }

    protected static ShadowWebView web(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    /** The bridge object that the activity registered as window.appJsContext, as the page sees it. */
    protected static Object call(Activity activity, int webViewId, String method, Object... args) throws Exception {
        // This is the object the activity registered with addJavascriptInterface under the name
        // appJsContext.
        Object bridge = web(activity, webViewId).getJavascriptInterface("appJsContext");
        // Takes the first declared method that matches both name and argument count, so overloads
        // with the same arity are not told apart. Arguments go in as given, with no type
        // conversion, and void methods return null.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    protected static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms each, about ten seconds in total, before the assertion
        // fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            // the fake clock moves with real time, so that delayed messages of background loopers run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Every visible text of the newest dialog, one line each. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or the newest one is dismissed, so tests assert that
        // no dialog is showing by comparing with "".
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    protected static void clickInDialog(String text) {
        // Fails, with the wanted text as the message, when no matching view is found in the newest
        // dialog; idle then runs any work the click posted.
        assertTrue(text, click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        idle();
    }

    private static boolean click(View view, String text) {
        // Depth-first search: the first visible TextView whose text equals the argument is
        // clicked, and the result of performClick is returned.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String texts(View view) {
        // A hidden view hides its whole subtree. Each visible TextView adds its text and a
        // newline, so a title, a message and two buttons give four lines.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** WeChat is an app on the phone that isn't here: its API records what the app sends it. */
    @Implements(WXAPIFactory.class)
    public static class WeChat {
        /**
         * Static, so resetHost clears it before each test.
         */
        static final List<BaseReq> sent = new ArrayList<>();

        @Implementation
        protected static IWXAPI createWXAPI(Context context, String appId) {
            // A dynamic proxy handles every IWXAPI call: sendReq is recorded, boolean methods
            // return true, and all other methods return null.
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("sendReq")) {
                            sent.add((BaseReq) args[0]);
                        }
                        return method.getReturnType() == boolean.class ? true : null;
                    });
        }
    }
}
