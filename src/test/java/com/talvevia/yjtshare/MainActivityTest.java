package com.talvevia.yjtshare;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.talvevia.yjtshare.MainActivity.ACTIVITY_URL;
import static com.talvevia.yjtshare.MainActivity.EXTRA_URL;
import static com.talvevia.yjtshare.MainActivity.LOGIN_URL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.common.zxing.CaptureActivity;
import com.talvevia.yjtshare.xijian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppHost {
    private MainActivity root() {
        return main(new Intent(app, MainActivity.class));
    }

    private static void swipeFromLeftEdge(Activity activity) {
        long t = SystemClock.uptimeMillis();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, width - 2, 300, 0));
    }

    @Test
    public void loadsHomeElseActivityElseLoginElseLocalPageAndSwipesBackOnlyPushedWindows() {
        MainActivity pushed = main(intent(EXTRA_URL, "http://a.example/home").putExtra(ACTIVITY_URL, "http://a.example/act"));
        assertEquals("http://a.example/home", web(pushed, R.id.wbv).getLastLoadedUrl());
        MainActivity activity = main(intent(ACTIVITY_URL, "http://a.example/act").putExtra(LOGIN_URL, "http://a.example/login"));
        assertEquals("http://a.example/act", web(activity, R.id.wbv).getLastLoadedUrl());
        assertEquals("http://a.example/login", web(main(intent(LOGIN_URL, "http://a.example/login")), R.id.wbv).getLastLoadedUrl());
        MainActivity root = root();
        assertEquals("file:///android_asset/www/index.html", web(root, R.id.wbv).getLastLoadedUrl());
        swipeFromLeftEdge(root);
        assertFalse(root.isFinishing());
        swipeFromLeftEdge(pushed);
        assertTrue(pushed.isFinishing());
    }

    @Test
    public void networkBannerFollowsConnectivityAndOpensSettings() {
        MainActivity root = root();
        View banner = root.findViewById(R.id.tv_network_state);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State[] states = {NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED};
        for (NetworkInfo.State state : states) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    null, ConnectivityManager.TYPE_WIFI, 0, true, state));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals(state == NetworkInfo.State.CONNECTED ? View.GONE : View.VISIBLE, banner.getVisibility());
        }
        banner.performClick();
        assertEquals("android.settings.WIRELESS_SETTINGS", nextStarted().getAction());
    }

    @Test
    public void windowBridgeOpensClosesReloadsAndColours() throws Exception {
        MainActivity root = root();
        call(root, R.id.wbv, "openWindow", "http://a.example/p\\+1");
        Intent opened = nextStarted();
        assertEquals("http://a.example/p+1", opened.getStringExtra(EXTRA_URL));
        assertEquals(R.anim.slide_in_from_right, shadowOf(root).getPendingTransitionEnterAnimationResourceId());
        call(root, R.id.wbv, "closeWindow");
        assertFalse(root.isFinishing());
        MainActivity pushed = main(opened);
        call(pushed, R.id.wbv, "closeWindow");
        idle();
        assertTrue(pushed.isFinishing());

        call(root, R.id.wbv, "errorReload");
        assertEquals(1, web(root, R.id.wbv).getReloadInvocations());
        call(root, R.id.wbv, "getColor", "#ff0000", "dark");
        assertEquals(Color.RED, ((ColorDrawable) root.findViewById(R.id.rootView).getBackground()).getColor());
        View decor = root.getWindow().getDecorView();
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        call(root, R.id.wbv, "getColor", "#ffffff", "light");
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private static void back(MainActivity activity, String skuPopAnswer) {
        activity.onBackPressed();
        ShadowWebView page = web(activity, R.id.wbv);
        assertEquals("javascript:skuPop()", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(skuPopAnswer);
    }

    @Test
    public void backClosesSkuPopThenPromptThenGoesBackThenExitsRootOnSecondPress() {
        MainActivity root = root();
        ShadowWebView page = web(root, R.id.wbv);
        page.setCanGoBack(true);
        back(root, "true");
        web(root, R.id.wbv).getWebViewClient().onReceivedError(root.findViewById(R.id.wbv), -2, "", "http://a.example/");
        back(root, "false");
        assertEquals(0, page.getGoBackInvocations());
        assertEquals("", dialogText());
        back(root, "false");
        assertEquals(1, page.getGoBackInvocations());

        page.setCanGoBack(false);
        back(root, "false");
        assertEquals("再按一次返回键退出APP", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        back(root, "false");
        Intent exit = nextStarted();
        assertTrue(exit.getBooleanExtra("exit", false));
        root.onNewIntent(exit);
        assertTrue(root.isFinishing());

        MainActivity pushed = main(intent(EXTRA_URL, "http://a.example/p"));
        back(pushed, "null");
        assertTrue(pushed.isFinishing());
        assertEquals(R.anim.slide_out_to_right, shadowOf(pushed).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void windowEventReachesEveryOpenPage() throws Exception {
        MainActivity root = root();
        MainActivity pushed = main(intent(EXTRA_URL, "http://a.example/p"));
        call(pushed, R.id.wbv, "postWindowEvent", "{\"type\":\"cart\"}");
        for (MainActivity page : new MainActivity[]{root, pushed}) {
            assertEquals("window.onReceiveWindowEvent({\"type\":\"cart\"})", web(page, R.id.wbv).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void appInfoVersionEndpointAndGps() throws Exception {
        MainActivity root = root();
        assertEquals("2.3.7", call(root, R.id.wbv, "getAppVersion"));
        assertEquals("file:///android_asset/www/", call(root, R.id.wbv, "getLocalEndpoint"));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("否", call(root, R.id.wbv, "isOpenGPS"));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("是", call(root, R.id.wbv, "isOpenGPS"));
        call(root, R.id.wbv, "toGPSSetting");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    private void assertPageSetUpAgain(MainActivity activity, Runnable answer) {
        ((WebView) activity.findViewById(R.id.wbv)).loadUrl("about:blank");
        answer.run();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout(); // the host's next layout pass
        idle();
        assertEquals("file:///android_asset/www/index.html", web(activity, R.id.wbv).getLastLoadedUrl());
    }

    @Test
    public void locationPromptAsksPermissionThenSetsPageUpAgainWhetherRefusedOrGrantedInSettings() throws Exception {
        MainActivity root = root();
        call(root, R.id.wbv, "getLocation");
        assertTrue(dialogText().contains("位置权限"));
        clickInDialog("确认");
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(root).getLastRequestedPermission().requestedPermissions);
        assertPageSetUpAgain(root, () -> root.onRequestPermissionsResult(0, null, new int[]{-1}));
        assertFalse(app.getSharedPreferences("yjtkmyj", Context.MODE_PRIVATE).getBoolean("IsFirstGetLocation", true));
        assertEquals("权限获取失败", ShadowToast.getTextOfLatestToast());

        root.onActivityResult(PermissionPageManagement.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertPageSetUpAgain(root, () -> root.onActivityResult(PermissionPageManagement.REQUEST_CODE, Activity.RESULT_CANCELED, null));
        call(root, R.id.wbv, "getLocation");
        assertEquals("", dialogText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveImageDrawsProductNumberIntoPngElseSaysFailed() throws Exception {
        MainActivity root = root();
        // Android answers an interrupted request with no results: that is no permission
        call(root, R.id.wbv, "saveImage", "no picture", "NO.123");
        root.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals("请授权", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        call(root, R.id.wbv, "saveImage", "data:image/png;base64," + Base64.encodeToString(png(picture), Base64.NO_WRAP), "NO.123");
        waitFor(() -> dialogText().equals("保存成功\n"));
        File[] saved = new File(root.getExternalFilesDir(null), "enclosure").listFiles();
        assertEquals(1, saved.length);
        byte[] bytes = java.nio.file.Files.readAllBytes(saved[0].toPath());
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int white = 0;
        for (int x = 200; x < 400; x++) {
            for (int y = 150; y < 200; y++) {
                white += result.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue("product number at the bottom right", white > 20);
        assertEquals(Color.BLACK, result.getPixel(10, 10));

        call(root, R.id.wbv, "saveImage", "no picture", "NO.123");
        waitFor(() -> dialogText().equals("保存失败\n"));
    }

    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private static String captureAction(MainActivity activity) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        return ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction();
    }

    @Test
    public void fileChooserAsksCameraPermissionThenOffersGalleryAndCameraAndHandsResultToPage() {
        MainActivity root = root();
        WebView view = root.findViewById(R.id.wbv);
        WebChromeClient chrome = web(root, R.id.wbv).getWebChromeClient();
        List<Uri[]> page = new ArrayList<>();
        ValueCallback<Uri[]> callback = page::add;
        chrome.onShowFileChooser(view, callback, accepting("image/*"));
        assertTrue(dialogText().contains("相机和存储权限"));
        clickInDialog("确认");
        assertTrue(List.of(shadowOf(root).getLastRequestedPermission().requestedPermissions).contains(CAMERA));
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        root.onRequestPermissionsResult(0, null, new int[]{0, 0, 0});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captureAction(root));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        root.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, page.get(0));

        chrome.onShowFileChooser(view, callback, accepting("video/*"));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, captureAction(root));
        root.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(0, page.get(1).length);

        // refused (the first request is still pending, so Android answers this one empty), then granted in settings: the chooser opens again, and the page has had its answer
        shadowOf(app).denyPermissions(CAMERA);
        chrome.onShowFileChooser(view, callback, accepting("image/*"));
        clickInDialog("确认");
        assertEquals(0, page.get(2).length);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(root).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(CAMERA);
        root.onActivityResult(PermissionPageManagement.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captureAction(root));
        root.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(3, page.size());
    }

    @Test
    public void scanResultIsCleanedAndSentToPage() throws Exception {
        MainActivity root = root();
        call(root, R.id.wbv, "scanToH5", "");
        ShadowActivity.IntentForResult scan = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(root).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_result", " a'b\\%27\u0000c\n "));
        assertEquals("javascript:ScanrebackData('a\\'b\\\\%2527c')", web(root, R.id.wbv).getLastLoadedUrl());
    }

    @Test
    public void linksOpenLocalCopyOtherAppsOrAlipayElseLoadAndFailedLoadOffersReload() {
        MainActivity root = root();
        WebView view = root.findViewById(R.id.wbv);
        WebViewClient client = web(root, R.id.wbv).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.shop.example/WAP/Goods/Detail.html?id=Ab&lp=app"));
        assertEquals("file:///android_asset/www/goods/detail.html?id=Ab&lp=app", nextStarted().getStringExtra(EXTRA_URL));
        for (String url : new String[]{"mailto:a@b.example", "geo:1,2", "tel:10086", "weixin://dl/x", "alipays://platformapi/x", "http://other.example/x"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            Intent other = nextStarted();
            assertEquals(Intent.ACTION_VIEW, other.getAction());
            assertEquals(url, other.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(view, "https://mclient.alipay.com/cashier/mobilepay.htm"));
        assertEquals("mui.alert('未支付成功');", web(root, R.id.wbv).getLastEvaluatedJavascript());
        assertFalse(client.shouldOverrideUrlLoading(view, "http://www.shop.example/WAP/list.html"));
        assertNull(nextStarted());

        client.onReceivedError(view, -2, "", "http://a.example/");
        assertTrue(dialogText().contains("加载中出现错误"));
        clickInDialog("重新加载");
        assertEquals(1, web(root, R.id.wbv).getReloadInvocations());
        assertEquals("", dialogText());
    }
}
