/*
 * Hosts web pages in a WebView and links them to native features. onCreate sets up the window,
 * then initData configures wvDetail and binds ReceiveMsgService to track connectivity. After the
 * first layout, initStatusBar sizes the views and initLoad picks the start URL. Pages call native
 * code through the appJsContext bridge (JsInterface) for navigation, image saving, sharing, APK
 * download, scanning and payments. Native code answers by evaluating named page functions such as
 * paymentFun, ScanrebackData or downApkProgress. Fields such as mUploadMessage, isPay, isWXZFB and
 * weixinPayMessage hold a request's pending state until onActivityResult, onResume or userEventBus
 * delivers its result.
 */
package com.talvevia.yjtshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.common.zxing.CaptureActivity;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.talvevia.yjtshare.util.ApiUtil;
import com.talvevia.yjtshare.util.ImageUtil;
import com.talvevia.yjtshare.util.UpdateUtil;
import com.talvevia.yjtshare.xijian.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SwipeBackActivity {
    /**
     * These are Intent extra keys read in initData. A non-empty HOME_URL marks a pushed page,
     * which gets swipe-back and plain finish on back. Without it, initLoad falls back to
     * ACTIVITY_URL, then LOGIN_URL, then the bundled index page.
     */
    public static final  String EXTRA_URL                = "HOME_URL";//入口地址
    public static final  String LOGIN_URL                = "LOGIN_URL";//登录地址
    public static final  String ACTIVITY_URL             = "ACTIVITY_URL";//活动地址
    /**
     * This is a static flag shared by all instances. startPay resets it to false. onResume passes
     * its current value to paymentFun after payAliPay, payWX or payAliPayMiniPro has launched
     * another app.
     */
    public static        boolean isSuccess;
    private              Gson   gson                     = new Gson();
    private final static String APP_CACHE_DIRNAME        = "/webcache";
    private              String mFailingUrl              = "";
    private              String home_url                 = "";
    private              String login_url                = "";
    private              String activity_url             = "";
    /**
     * Holds the platform status bar height in pixels, read in onCreate. It stays 0 when the dimen
     * resource is missing, and initStatusBar subtracts it from the WebView height.
     */
    private              int    statusBarHeight          = 0;
    private              String weixinPayMessage         = "";
    /**
     * Stays true for two seconds after the first back press on the root page. A second press
     * inside that window exits.
     */
    private              Boolean isSecondPressed         = false;
    private              UpdateUtil             updateUtil;
    /**
     * Starts true, so the offline banner is shown only when the service first reports a different
     * state.
     */
    private              boolean                connectState = true;           //当前网络连接状态
    /**
     * Holds the helper from the most recent permission request, and each new request replaces it.
     * onActivityResult and onRequestPermissionsResult forward to whichever helper is current.
     */
    private              PermissionsHelper      mPermissionsHelper;
    /**
     * This is the pending WebView file chooser callback. Every path answers it once, with one URI
     * or an empty array, and then sets it to null.
     */
    private              ValueCallback<Uri[]>   mUploadMessage;
    private              ReceiveMsgService      mReceiveMsgService;
    LinearLayout                llFitsTop;
    LinearLayout                llFitsBottom;
    WebView                     wvDetail;
    WebView                     payWebView;
    ProgressBar                 progressBar;//进度条
    TextView                    tvNetworkState;
    private PromptDialog promptDialog;
    /**
     * These request codes are matched in onActivityResult: 100 for the file chooser and SCAN_CODE
     * 101 for the QR scanner.
     */
    private static int FILECHOOSER_RESULTCODE = 100;
    /**
     * Holds the output URI of the newest camera intent, set in getCaptureIntent. onActivityResult
     * prefers it over returned data when its file exists.
     */
    private Uri mCapturedImageURI;
    private final int SCAN_CODE = 101;
    /**
     * startPay sets isPay so that only a pay_result extra arriving during a payment is reported to
     * the page; the first such result clears it. isWXZFB plays the same role for payments whose
     * outcome is reported in onResume.
     */
    private boolean isPay = false;
    //支付回调
    private boolean isWXZFB = false;

    /**
     * The started instance gets no URL extras, so initLoad treats it as a root page and uses the
     * fallback start URL.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        activity.startActivity(intent);
    }


    //等待网络链接
    private Handler handler = new Handler() {
        // The handler is created while the activity is built on the main thread, so messages
        // posted from the service callback run on the UI thread. Message 1 hides the network
        // banner and 2 shows it.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tvNetworkState.setVisibility(View.GONE);
                    break;
                case 2:
                    tvNetworkState.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Once bound, it installs a listener that reacts only to changes. For example, with
     * connectState true, a report of false stores false and sends message 2, while a second false
     * report does nothing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ReceiveMsgService receiveMsgService = ((ReceiveMsgService.MyBinder) service).getService();
            receiveMsgService.setOnGetConnectState(new ReceiveMsgService.GetConnectState() {
                @Override
                public void GetState(boolean isConnect) {
                    if (connectState != isConnect) {
                        connectState = isConnect;
                        if (connectState)
                            handler.sendEmptyMessage(1);
                        else
                            handler.sendEmptyMessage(2);
                    }
                }
            });
            // The check is called after the listener is set, so any state it reports already
            // reaches GetState.
            receiveMsgService.CheckNetWorkState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    //安装包下载、安装进度回调给页面
    private Handler downApkHandler = new Handler() {
        // Relays UpdateUtil progress to the page by message code. -2 calls installApkError, -1
        // calls downApkError with msg.obj as the text, and any other value goes to downApkProgress
        // as a number, e.g. what 42 runs downApkProgress(42).
        public void handleMessage(Message msg) {
            if (msg.what == -2) {
                wvDetail.evaluateJavascript("javascript:installApkError('安装失败')", null);
            } else if (msg.what == -1) {
                Log.i("ac3", "失败");
                wvDetail.evaluateJavascript("javascript:downApkError('" + msg.obj + "')", null);
            } else {
                Log.i("ac3", "" + msg.what);
                wvDetail.evaluateJavascript("javascript:downApkProgress(" + msg.what + ")", null);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Every layout set on this activity gets these window flags. On Lollipop and later,
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for
     * setStatusBarColor to take effect, which gives a transparent status bar drawn by the app.
     * Older versions only get a translucent status bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The layout is set first so the findViewById calls find views, and EventBus registration is
     * undone in onDestroy. The first page load does not happen here; it waits for initStatusBar's
     * layout callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        Log.i("ac3", "asdg");
        promptDialog = new PromptDialog(this);
        // getIdentifier returns 0 when the platform has no such dimen. In that case
        // statusBarHeight stays 0 and the light status bar mode is not applied.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            //全局设置状态栏模式
            StatusBarUtil.setLightMode(this);
        }
        wvDetail = findViewById(R.id.wbv);
        progressBar = findViewById(R.id.download_progressbar);
        // initLocation is an empty hook in this class. Any exception it throws is printed so that
        // initData still runs.
        try {
            initLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initData();
        // The newest instance goes to index 0, and onDestroy removes it again.
        MyApplication.activities.add(0, this);
    }

    /**
     * Waits for the first global layout, when rootView has a real height. It then sets
     * rootContentView to that height plus its top padding and wvDetail to that height minus the
     * status bar, and only then loads the start URL. Example: with a root height of 1920 px and a
     * status bar of 72 px, the WebView becomes 1848 px.
     */
    private void initStatusBar() {
        final View rootView = findViewById(R.id.rootView);
        final View rootContentView = findViewById(R.id.rootContentView);
        //布局加载完后再获取高
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, because the resize below causes another
                // layout pass that would otherwise rerun this code and reload the page.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams layoutParams = rootContentView.getLayoutParams();
                        layoutParams.height = rootView.getHeight() + rootContentView.getPaddingTop();
                        rootContentView.setLayoutParams(layoutParams);
                        //rootView 不包含 statusBarBg 的高
                        ViewGroup.LayoutParams wvLayoutParams = wvDetail.getLayoutParams();
                        wvLayoutParams.height = rootView.getHeight() - statusBarHeight;
                        wvDetail.setLayoutParams(wvLayoutParams);
                        initLoad();
                    }
                });
            }
        });
    }

    protected void initLocation() throws Exception {
    }

    /**
     * Measures the navigation bar as the gap between the real and usable display sizes. A width
     * gap, as in landscape with a side bar, overrides the height gap. Example: real 1080x2340 and
     * usable 1080x2214 give 126; no gap gives 0.
     */
    public static int navigationBarExist(WindowManager wm) {
        Display d = wm.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        int barHeight = realHeight - displayHeight;
        if (realWidth - displayWidth > 0) {
            barHeight = realWidth - displayWidth;
        }

        return barHeight;
    }

    /**
     * Results are handled in order. The current permission helper goes first, for returns from the
     * settings page. Then a pay_result extra is handled while a payment is pending. Then the file
     * chooser and scanner codes are checked. Only the remaining cases reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPermissionsHelper != null) {
            mPermissionsHelper.activityResult(this, requestCode);
        }
        // success, fail and cancel are matched ignoring case. Any other value still clears isPay
        // but tells the page nothing.
        if (data != null && data.getExtras() != null && data.getExtras().getString("pay_result") != null && isPay) {
            isPay = false;
            String payResult = data.getExtras().getString("pay_result");
            if (payResult.equalsIgnoreCase("success")) {
                wvDetail.evaluateJavascript("javascript:paymentFun('true')", null);
            } else if (payResult.equalsIgnoreCase("fail")) {
                wvDetail.evaluateJavascript("javascript:paymentFun('false')", null);
                Toast.makeText(this, "云闪付支付失败", Toast.LENGTH_SHORT).show();
            } else if (payResult.equalsIgnoreCase("cancel")) {
                wvDetail.evaluateJavascript("javascript:paymentFun('false')", null);
                Toast.makeText(this, "已取消支付", Toast.LENGTH_SHORT).show();
            }

        }
        // A null mUploadMessage means the chooser was already answered, so there is nothing to
        // deliver.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }
            // If the capture file exists, it wins over any picked content URI. A camera app writes
            // to the EXTRA_OUTPUT URI and may return no data.
            if (resultCode == RESULT_OK) {
                Uri result = null;
                if (!new File(mCapturedImageURI.getPath()).exists()) {
                    if (data == null || resultCode != RESULT_OK) {
                        result = null;
                    } else {
                        result = data.getData();
                    }
                } else {
                    result = mCapturedImageURI;
                }

                // A null result falls back to mCapturedImageURI, so the array always holds exactly
                // one element on RESULT_OK.
                mUploadMessage.onReceiveValue(new Uri[]{result == null ? mCapturedImageURI : result});// 这里可以传数组
                mUploadMessage = null;
                return;
            }
            // Cancel or failure is answered with an empty array. The WebView needs an answer
            // before it will open another chooser.
            mUploadMessage.onReceiveValue(new Uri[]{});// 这里可以传数组
            mUploadMessage = null;
        } else if (requestCode == SCAN_CODE && resultCode == RESULT_OK) {
            // Control characters are stripped first. Backslashes are escaped before quotes, so the
            // backslashes added for quotes are not doubled. Percent becomes %25 because a
            // javascript: URL is percent-decoded. Example: the text it's 50% reaches
            // ScanrebackData as it's 50%.
            String scanResult = data.getStringExtra("scan_result");
            scanResult = scanResult.replaceAll("\\p{C}", "");
            wvDetail.loadUrl("javascript:ScanrebackData('" + scanResult.trim().replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25") + "')");
            return;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires the network banner to open wireless settings and configures wvDetail. It reads the
     * three URL extras and binds ReceiveMsgService, then schedules initStatusBar, whose layout
     * callback makes the first load. Finally it starts a version check through UpdateUtil. The
     * extras are read before initStatusBar, so initLoad sees them.
     */
    final void initData() {
        tvNetworkState = findViewById(R.id.tv_network_state);
        tvNetworkState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                MainActivity.this.startActivity(intent);
            }
        });
        initWebView(wvDetail);
        home_url = getIntent().getStringExtra(EXTRA_URL);
        login_url = getIntent().getStringExtra(LOGIN_URL);
        activity_url = getIntent().getStringExtra(ACTIVITY_URL);
        Intent intent = new Intent(this, ReceiveMsgService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        initStatusBar();
        this.updateUtil = new UpdateUtil(this, false);
        updateUtil.checkVersion();

    }

    /**
     * A root page (empty HOME_URL) tries ACTIVITY_URL, then LOGIN_URL, then the bundled
     * index.html, and disables swipe-back so it cannot be swiped away. Pushed pages enable
     * swipe-back and load HOME_URL.
     */
    protected void initLoad() {
        if (TextUtils.isEmpty(home_url)) {
            wvDetail.loadUrl(!TextUtils.isEmpty(activity_url) ? activity_url
                    : !TextUtils.isEmpty(login_url) ? login_url : "file:///android_asset/www/index.html");
            setSwipeBackEnable(false);
        } else {
            setSwipeBackEnable(true);
            wvDetail.loadUrl(home_url);
        }
    }

    /**
     * Creates a single hidden WebView inside rootView on first use, with the same settings and
     * clients as wvDetail; later calls reuse it. alipayH5 loads payment forms into it, so its
     * navigations pass the same URL handling.
     */
    protected void initPayWebView() {
        if (payWebView == null) {
            payWebView = new WebView(MainActivity.this);
            payWebView.setVisibility(View.GONE);
            RelativeLayout rootView = findViewById(R.id.rootView);
            rootView.addView(payWebView);
            initWebView(payWebView);
        }
    }

    /**
     * Applies one setup to any WebView. JavaScript and DOM and database storage are on. Database,
     * app cache and geolocation data share files/webcache. Text zoom is fixed at 100 so system
     * font scaling does not change page layout. The appJsContext bridge and the URL and chrome
     * clients below are attached.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView(final WebView wv) {
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);//设置可以运行JS脚本
        settings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。
        settings.setMediaPlaybackRequiresUserGesture(false);//媒体播放无需用户手势
        settings.setLoadWithOverviewMode(true);////把图片调整到适合webview的大小
        settings.setRenderPriority(WebSettings.RenderPriority.LOW);//渲染优先级设为低
        //优化缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        String appCachePath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        settings.setDatabasePath(appCachePath);
        settings.setAppCachePath(appCachePath);
        settings.setAppCacheEnabled(true);
        //和地理位置有关系
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(appCachePath);
        //文字大小
        settings.setTextZoom(100);
        //添加js调用java的接口
        wv.addJavascriptInterface(new JsInterface(), "appJsContext");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String finalUrl) {
                // Both checks ignore case because they use toUpperCase. The /WAP/ prefix is
                // swapped for the bundled www folder, and only the part before the first ? is
                // lower-cased, so the query stays as sent. Example:
                // WAP/Goods/Detail.html?Id=5&lp=app becomes www/goods/detail.html?Id=5&lp=app.
                if (finalUrl.toUpperCase().startsWith("HTTP://WWW.SHOP.EXAMPLE") && finalUrl.toUpperCase().contains("LP=APP")) {
                    Intent intent = new Intent();
                    String[] splitedUrl = finalUrl.replace("http://www.shop.example/WAP/", "file:///android_asset/www/").split("\\?");
                    String url = splitedUrl[0].toLowerCase() + "?" + splitedUrl[1];
                    // String.replace matches literally, not as a regex, so this turns each
                    // two-character sequence \+ into +.
                    intent.putExtra(EXTRA_URL, url.replace("\\+", "+"));
                    intent.setClass(MainActivity.this, MainActivity.class);
                    startActivity(intent);
                    return true;
                }
                // These schemes go to whichever app handles ACTION_VIEW for them, and the WebView
                // does not load them.
                if (finalUrl.toUpperCase().startsWith("MAILTO:") || finalUrl.toUpperCase().startsWith("GEO:")
                        || finalUrl.toUpperCase().startsWith("TEL:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                    startActivity(intent);
                    return true;
                }
                if (finalUrl == null) return false;

                // payInterceptorWithUrl decides whether the URL is an Alipay H5 payment page and,
                // if it takes over, reports through the callback. The callback posts its WebView
                // work with runOnUiThread so it runs on the main thread.
                PayTask task = new PayTask(MainActivity.this);
                // 调用H5支付接口
                boolean isIntercepted = task.payInterceptorWithUrl(finalUrl, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        // 支付结果返回
                        final String url = result.getReturnUrl();
                        // Only result code 9000 loads the SDK's return URL in wvDetail, and only
                        // when that URL is non-empty. Any other code shows a mui alert inside the
                        // page.
                        if (result.getResultCode().equals("9000")) {
                            if (!TextUtils.isEmpty(url))
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        wvDetail.loadUrl(url);
                                    }
                                });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    wvDetail.evaluateJavascript("mui.alert('未支付成功');", null);
                                }
                            });
                        }

                    }
                });
                if (isIntercepted) {
                    return true;
                }

                if (finalUrl.startsWith("yjtshare://")) {
                    Log.i("ac3", finalUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, null);
                            api.registerApp(com.talvevia.yjtshare.Constants.AppId);
                            PayReq req = new PayReq();
                            //appId，partnerId，prepayId，nonceStr，timeStamp，packageValue，sign
                            req.appId = com.talvevia.yjtshare.Constants.AppId;
                            // Each field starts as an empty string, so a parameter missing from
                            // the query is sent as empty rather than null.
                            req.partnerId = "";
                            req.prepayId = "";
                            req.packageValue = com.talvevia.yjtshare.Constants.PackageValue;
                            req.nonceStr = "";
                            req.timeStamp = "";
                            req.sign = "";


                            // Without a ?, indexOf gives -1 and substring(0) treats the whole URL
                            // as the query.
                            int from = finalUrl.indexOf("?");
                            String params = finalUrl.substring(from + 1);
                            String[] array = params.split("&");
                            for (String pair : array) {
                                // A pair that does not split into exactly two parts, such as a
                                // bare key, is ignored.
                                String[] keyValue = pair.split("=");
                                if (keyValue.length == 2) {
                                    //把加号替换成空格
                                    String value = keyValue[1].replace("+", " ");
                                    try {
                                        //解码
                                        value = URLDecoder.decode(value, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    if (keyValue[0].equals("partnerid")) {
                                        req.partnerId = value;
                                    } else if (keyValue[0].equals("prepayid")) {
                                        req.prepayId = value;
                                    } else if (keyValue[0].equals("noncestr")) {
                                        req.nonceStr = value;
                                    } else if (keyValue[0].equals("timestamp")) {
                                        req.timeStamp = value;
                                    } else if (keyValue[0].equals("sign")) {
                                        req.sign = value;
                                    } else if (keyValue[0].equals("redirect_url")) {
                                        weixinPayMessage = value;
                                    }
                                }
                            }

                            Log.i("ac3", api.sendReq(req) + "");
                        }
                    });
                    return true;
                }
                try {
                    // If no app can take the intent, startActivity throws and false is returned,
                    // so the WebView tries the URL itself.
                    if (finalUrl.startsWith("weixin://") || finalUrl.startsWith("alipays://") || finalUrl.startsWith("mailto://") || finalUrl.startsWith("tel://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                //其他网站交给浏览器打开，不在带有 appJsContext 的页面中加载
                String host = Uri.parse(finalUrl).getHost();
                if (host != null && !host.equalsIgnoreCase("www.shop.example") && !host.equals(Uri.parse(String.valueOf(view.getUrl())).getHost())
                        && !host.equals(Uri.parse(ApiUtil.ApiUrl).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
                    return true;
                }
                return false;

            }

            // Any certificate error cancels the load instead of proceeding.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            // The failing URL is stored and a warning dialog is shown. Its reload button reloads
            // wv, the WebView that failed, which may be payWebView rather than wvDetail.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mFailingUrl = failingUrl;
                super.onReceivedError(view, errorCode, description, failingUrl);
                runOnUiThread(new Runnable() {
                    public void run() {
                        promptDialog.showWarnAlert("加载中出现错误", new PromptButton("取消", new PromptButtonListener() {
                            @Override
                            public void onClick(PromptButton button) {
                                promptDialog.dismiss();

                            }
                        }), new PromptButton("重新加载", new PromptButtonListener() {
                            @Override
                            public void onClick(PromptButton button) {
                                promptDialog.dismiss();
                                wv.reload();
                            }
                        }));
                    }
                });

            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin is granted geolocation without a prompt. retain false means the
                // grant is not remembered, so each later request is answered here again.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // Stores the callback, then opens the chooser at once if hasBeenGranted passes for the
            // camera. Otherwise it explains and requests permissions first. Every path returns
            // true, which tells the WebView that the app will answer filePathCallback.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                String[] types = fileChooserParams.getAcceptTypes();
                boolean isVideo = false;
                if (types != null) {
                    for (String str : types) {
                        if ("video/*".equals(str)) {
                            isVideo = true;
                        }
                    }
                }
                mUploadMessage = filePathCallback;
                if (hasBeenGranted(MainActivity.this, Manifest.permission.CAMERA)) {
                    // ACTION_GET_CONTENT with CATEGORY_OPENABLE lists pickable images, and
                    // EXTRA_INITIAL_INTENTS adds the camera intent as an extra choice.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    Intent chooserIntent = Intent.createChooser(i, "完成操作需要使用");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{getCaptureIntent(isVideo)});
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                } else {
                    // The value is copied into an effectively final local so the listeners below
                    // can capture it.
                    boolean finalIsVideo = isVideo;
                    new IOSDialog(MainActivity.this).builder()
                            .setTitle("提示")
                            .setMsg("使用该功能我们需要相机和存储权限")
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Declining answers the pending callback with an empty array,
                                    // so the page can open a chooser again later.
                                    mUploadMessage.onReceiveValue(new Uri[]{});// 这里可以传数组
                                    mUploadMessage = null;
                                }
                            })
                            .setPositiveButton("确认", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Storage and camera permissions are requested together. The
                                    // chooser opens only when all are granted; otherwise the
                                    // callback gets an empty array and the settings page opens.
                                    mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                                            .readExternalStorage()
                                            .cameraPermission()
                                            .writeExternalStorage()
                                            .build();
                                    mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
                                        @Override
                                        public void allPermissionGranted() {
                                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                            i.addCategory(Intent.CATEGORY_OPENABLE);
                                            i.setType("image/*");
                                            Intent chooserIntent = Intent.createChooser(i, "完成操作需要使用");
                                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{getCaptureIntent(finalIsVideo)});
                                            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                                        }

                                        @Override
                                        public void cancelToSettings() {
                                            mUploadMessage.onReceiveValue(new Uri[]{});// 这里可以传数组
                                            mUploadMessage = null;
                                            PermissionPageManagement.goToSetting(MainActivity.this);
                                            Toast.makeText(MainActivity.this, "请授权", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    mPermissionsHelper.requestPermissions(MainActivity.this);
                                }
                            }).show();
                }
                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results go to the helper from the latest request, and the request code is not
        // consulted.
        if (mPermissionsHelper != null) {
            mPermissionsHelper.requestPermissionsResult(this, grantResults);

        }
    }

    //云闪付支付
    private void payCloudQuickPay(String payData) {
        // Reads the tn field from the JSON payload. On a parse error tn becomes the literal 空. It
        // then starts UnionPay with mode 00, whose outcome returns through onActivityResult as
        // pay_result.
        String tn = "";
        try {
            JSONObject jsonObject = new JSONObject(payData);
            tn = jsonObject.getString("tn");
        } catch (JSONException e) {
            e.printStackTrace();
            tn = "空";
        }
        UPPayAssistEx.startPay(MainActivity.this, null, null, tn, "00");
    }

    //支付宝支付
    private void payAliPay(String payData) {
        // The payload goes through UnifyPayPlugin on channel 02. isWXZFB makes onResume report
        // isSuccess to the page when the user comes back.
        UnifyPayRequest payRequest = new UnifyPayRequest();
// 设置平台，固定标志，必填
        payRequest.payChannel = "02";
// 设置支付数据，必填
        payRequest.payData = payData;
// 调用统一支付接口
        UnifyPayPlugin.getInstance(MainActivity.this).sendPayRequest(payRequest);
        isWXZFB = true;
    }

    //微信支付
    private void payWX(String payData) {
        // Launches the release build of a WeChat mini program page with payData passed as sys_id
        // in its path. isWXZFB makes onResume report the result on return.
        IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        //原微信id
        req.userName = "YOUR_MINI_PROGRAM_ORIGINAL_ID"; // 填小程序原始id
        req.path = "pages/pay_xijian/index?scene=1069&sys_id=" + payData;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
        isWXZFB = true;
    }

    //小程序支付宝
    private void payAliPayMiniPro(String payData) {
        // Stops with a toast when no app resolves the alipays scheme. isWXZFB is set only after
        // this check, so an aborted attempt triggers no report in onResume.
        if (!MainActivity.checkAliPayInstalled(this)) {
            Toast.makeText(this, "请先安装支付宝", Toast.LENGTH_SHORT).show();
            return;
        }
        isWXZFB = true;
        UnifyPayRequest payRequest = new UnifyPayRequest();
// 设置平台，固定标志，必填
        payRequest.payChannel = "04";
// 设置支付数据，必填
        payRequest.payData = payData;
// 调用统一支付接口
        UnifyPayPlugin.getInstance(this).sendPayRequest(payRequest);

    }

    /**
     * 检测支付宝是否安装
     */

    public static boolean checkAliPayInstalled(Context context) {

        // The check asks the PackageManager whether any activity resolves a VIEW intent for the
        // alipays: URI.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    private Intent getCaptureIntent(boolean isVideo) {
        if (isVideo) {
            //如果没创建temp文件夹的话自己创建
            File fileDir = new File(getExternalFilesDir(null), "temp");
            if (!fileDir.exists()) {
                // A failed mkdirs only shows a toast, and the intent is still built.
                if (!fileDir.mkdirs()) {
                    Toast.makeText(MainActivity.this, "创建临时文件夹失败", Toast.LENGTH_SHORT).show();
                }
            }

            File file = new File(fileDir + File.separator + "VID_" + String.valueOf(System.currentTimeMillis()) + ".mp4");
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".myprovider", file);
            }
            mCapturedImageURI = uri;
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Quality 1 asks the capture app for high-quality video.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // These flags let the camera app write to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        } else {
            //如果没创建temp文件夹的话自己创建
            File fileDir = new File(getExternalFilesDir(null), "temp");
            if (!fileDir.exists()) {
                if (!fileDir.mkdirs()) {
                    Toast.makeText(MainActivity.this, "创建临时文件夹失败", Toast.LENGTH_SHORT).show();
                }
            }
            File file = new File(fileDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mCapturedImageURI = Uri.fromFile(file);
            } else {
                mCapturedImageURI = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".myprovider", file);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // back() on a root page sends this intent with CLEAR_TOP and SINGLE_TOP. It reaches the
        // existing MainActivity after any pages above it are finished, and finish here closes that
        // last one.
        if (intent != null && intent.getBooleanExtra("exit", false)) {
            this.finish();
        }

    }

    @Override
    public void onBackPressed() {
        try {
            // The page's skuPop runs first, and back() follows unless it returns the string true.
            // If the call throws, back() runs directly.
            wvDetail.evaluateJavascript("javascript:skuPop()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!TextUtils.equals("true", value)) back();
                }
            });

        } catch (Exception e) {
            back();
        }
    }

    private void back() {
        // Proceeds only when promptDialog.onBackPressed returns true. WebView history is used
        // first. On the root page, two presses within 2 s are needed to exit; a pushed page
        // finishes with a slide-out animation.
        if (promptDialog.onBackPressed()) {
            if (wvDetail.canGoBack()) {
                wvDetail.goBack();// 返回前一个页面
            } else if (TextUtils.isEmpty(home_url)) {

                if (!isSecondPressed) {
                    Toast.makeText(this, "再按一次返回键退出APP", Toast.LENGTH_SHORT).show();
                    isSecondPressed = true;
                    // The timer thread resets the flag after 2000 ms and cancels itself, so a
                    // press after that starts the countdown again.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            isSecondPressed = false;
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 2000);
                    return;
                } else {
                    // Exit goes through onNewIntent rather than finish, so CLEAR_TOP also closes
                    // any pages stacked above this one.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("exit", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            } else {
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_right);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        wvDetail.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a payment app launched by payAliPay, payWX or payAliPayMiniPro, the return here
        // reports isSuccess once. The flag is cleared first so later resumes do not repeat the
        // report.
        wvDetail.onResume();
        if (isWXZFB) {
            isWXZFB = false;
            wvDetail.evaluateJavascript("javascript:paymentFun('" + isSuccess + "')", null);
        }


    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate and initData: removes this instance from MyApplication.activities,
        // unregisters from EventBus and unbinds ReceiveMsgService.
        super.onDestroy();
        MyApplication.activities.remove(this);
        wvDetail.onPause();
        wvDetail.stopLoading();//停止还在加载的窗口
        EventBus.getDefault().unregister(this);
        unbindService(serviceConnection);
        promptDialog.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userEventBus(final H5Event userEvent) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(userEvent.MessageType) && userEvent.MessageType.equals("weixinPay")) {
                    if (!weixinPayMessage.equals("")) {
                        String url = weixinPayMessage;
                        weixinPayMessage = "";
                        if (userEvent.Message.equals("支付成功")) {
                            wvDetail.loadUrl(url);
                        }
                    }
                    return;
                }
                wvDetail.evaluateJavascript("window.onReceiveWindowEvent(" + userEvent.Message + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.i("evaluateJavascript", value);
                    }
                });
            }
        });
    }

    @SuppressLint("CheckResult")
    public void showSaveImageAlert(final String src, final String productNumber) {
        promptDialog.dismissImmediately();
        mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                .readExternalStorage()
                .cameraPermission()
                .writeExternalStorage()
                .build();
        mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
            @Override
            public void allPermissionGranted() {
                // A new dialog is used here, separate from the activity's promptDialog that was
                // dismissed above.
                final PromptDialog promptDialog = new PromptDialog(MainActivity.this);
                getBitmapFromUrlOrBase64(src, new GetBitmapFromUrlListener() {
                    @Override
                    public void onGetBitmap(final Bitmap bitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    try {
                                        Bitmap watermarkedImage = addImageWatermark(bitmap, productNumber);
                                        String filePath = getExternalFilesDir(null).getPath() + File.separator + "enclosure" + File.separator;
                                        if (!new File(filePath).exists()) {
                                            new File(filePath).mkdirs();
                                        }
                                        // The file name is the current time in milliseconds
                                        // followed by .png.
                                        final String fileName = System.currentTimeMillis() + ".png";
                                        File saveFile = new File(filePath + fileName);
                                        // try-with-resources closes the stream even when compress
                                        // or flush throws.
                                        try (OutputStream os = new FileOutputStream(saveFile.getPath())) {
                                            watermarkedImage.compress(Bitmap.CompressFormat.PNG, 100, os);
                                            os.flush();
                                        }

                                        //保存图片后发送广播通知更新数据库
                                        MediaStore.Images.Media.insertImage(getContentResolver(), saveFile.getAbsolutePath(), fileName, null);
                                        // The scan broadcast names the enclosure folder URI, in
                                        // addition to the insertImage copy.
                                        Uri uri = Uri.parse("file://" + filePath);
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                                        promptDialog.showSuccess("保存成功");
                                    } catch (Exception e) {
                                        promptDialog.showWarn(e.getMessage());
                                    }
                                } else {
                                    promptDialog.showWarn("保存失败");
                                }
                            }
                        });
                    }
                });

            }

            @Override
            public void cancelToSettings() {
                PermissionPageManagement.goToSetting(MainActivity.this);
                Toast.makeText(MainActivity.this, "请授权", Toast.LENGTH_SHORT).show();
            }
        });
        mPermissionsHelper.requestPermissions(MainActivity.this);
    }

    /**
     * Decodes on a new thread and calls the listener on that same thread, so callers must post UI
     * work themselves, as both callers do. Text containing the data:image/png;base64 marker has
     * the marker removed and is Base64-decoded; anything else is fetched over HTTP. Any failure
     * leaves the bitmap null.
     */
    public void getBitmapFromUrlOrBase64(final String src, final GetBitmapFromUrlListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (src.contains("data:image/png;base64")) {
                    try {
                        String detailUrlBase64 = src.replace("data:image/png;base64", "");
                        byte[] detailUrlBase64Bytes = Base64.decode(detailUrlBase64, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(detailUrlBase64Bytes, 0, detailUrlBase64Bytes.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        URL url = new URL(src);
                        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                        httpConnection.setDoInput(true);
                        httpConnection.connect();
                        InputStream is = httpConnection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        httpConnection.disconnect();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onGetBitmap(bitmap);
                } else {
                    // Without a listener there is nobody to use the bitmap, so it is recycled.
                    bitmap.recycle();
                }
            }
        }).start();
    }

    /**
     * The listener is called on the worker thread, with null when fetching or decoding failed.
     */
    public interface GetBitmapFromUrlListener {
        void onGetBitmap(Bitmap bitmap);
    }


    /**
     * Empty content returns the input unchanged. Otherwise the returned bitmap comes from
     * ImageUtil.drawTextToRightBottom on oldBitmap, with 10 px offsets and a text size scaled from
     * the image's shorter side.
     */
    private Bitmap addImageWatermark(Bitmap oldBitmap, String content) {
        if (content.equals(""))
            return oldBitmap;
        Bitmap bitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);// 建立一个空的Bitmap
        Canvas canvas = new Canvas(bitmap);// 初始化画布绘制的图像到icon上
        Paint photoPaint = new Paint(); // 建立画笔
        photoPaint.setColor(getResources().getColor(R.color.color_5E5E5E));
        photoPaint.setStyle(Paint.Style.FILL);
        photoPaint.setAlpha(100);
        photoPaint.setTextSize(70.0f);
        canvas.drawRect(0, canvas.getHeight() - 75, canvas.getWidth(), canvas.getHeight(), photoPaint);
        photoPaint.setColor(getResources().getColor(R.color.white));
        photoPaint.setAlpha(255);
        if (canvas.getWidth() < canvas.getHeight()) {
            canvas.drawText(content, 0, canvas.getHeight() - 5, photoPaint);
        } else {
            photoPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(content, canvas.getWidth() / 2, canvas.getHeight() - 5, photoPaint);
        }

        // Despite its name, bitmapWidth holds the shorter side: it takes the height and switches
        // to the width when that is smaller.
        int bitmapWidth = oldBitmap.getHeight();
        if (bitmapWidth > oldBitmap.getWidth())
            bitmapWidth = oldBitmap.getWidth();
        //根据宽度折算成像素(大概换算，其实不是很准确)
        int textSize = bitmapWidth / 14;
        // Small images get fixed sizes: under 100 px gives 13, under 200 gives 20 and under 300
        // gives 30. From 300 up the size is side / 14, e.g. 1080 gives 77.
        if (bitmapWidth < 100) {
            textSize = 13;
        } else if (bitmapWidth < 200) {
            textSize = 20;
        } else if (bitmapWidth < 300) {
            textSize = 30;
        }
        bitmap = ImageUtil.drawTextToRightBottom(this, oldBitmap, content, textSize, -1, 10, 10);
        return bitmap;
    }

    /**
     * Encodes as JPEG at quality 100. While the bytes exceed maxSize, it decodes that JPEG at
     * inSampleSize 2, which halves width and height, and re-encodes. Example: a 2000x2000 image
     * over the limit becomes 1000x1000, then 500x500, until it fits. Quality stays at 100, so only
     * the resolution shrinks.
     */
    private Bitmap compressImage(Bitmap image, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 每次按一半采样缩小，直到压缩后的大小不超过 maxSize
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        while (baos.toByteArray().length > maxSize) {
            ByteArrayInputStream isBm = new ByteArrayInputStream(
                    baos.toByteArray());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 2;
            image = BitmapFactory.decodeStream(isBm, null, opts);
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }
        return image;
    }

    //获取文件的绝对路径
    private String getAbsolutePathFromUri(Uri uri, ContentResolver contentResolver) {
        // Reads the DATA column from the first row of the query for uri, then closes the cursor.
        String Columns[] = {MediaStore.Images.Media.DATA};
        Cursor cursor = contentResolver.query(uri, Columns, null, null, null);
        cursor.moveToFirst();
        String imgPath = cursor.getString(cursor.getColumnIndex(Columns[0]));
        cursor.close();
        return imgPath;
    }

    protected void startLocation() {
        Log.i("ac3", "asdg");
        // Acts only when hasBeenGranted reports fine location missing. Confirming builds a
        // location-only PermissionsHelper whose result goes to LocationPermissionResult;
        // cancelling does nothing.
        if (!hasBeenGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            new IOSDialog(this).builder()
                    .setTitle("提示")
                    .setMsg("为了更好的向你推荐附近的商品，我们将向你申请获取位置权限")
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                                    .accessFineLocation()
                                    .build();
                            mPermissionsHelper.setPermissionsResult(new LocationPermissionResult(MainActivity.this));
                            mPermissionsHelper.requestPermissions(MainActivity.this);
                        }
                    }).show();
        }
    }

    //检查权限是否已授予，并核对 AppOps 状态
    private boolean hasBeenGranted(Context context, String permission) {
        // Passes only when the runtime permission is granted. From Android N it also requires the
        // permission's AppOps mode, checked for this app's UID, to be MODE_ALLOWED. A permission
        // with no AppOps op counts as granted, and so does any exception while querying AppOps.
        int granted = ContextCompat.checkSelfPermission(context, permission);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String op = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                op = AppOpsManager.permissionToOp(permission);
            }
            if (op == null) {
                return true;
            }
            PackageManager packageManager = context.getPackageManager();
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? appOpsManager.checkOpNoThrow(op, packageManager.getPackageUid(context.getPackageName(), PackageManager.GET_ACTIVITIES), context.getPackageName())
                    : -10000;
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Methods exposed to page JavaScript as appJsContext. They run on a WebView background thread,
     * so methods that touch views or open screens post their work with runOnUiThread.
     */
    class JsInterface {
        @JavascriptInterface
        public void postWindowEvent(final String json) {
            runOnUiThread(new Runnable() {
                public void run() {
                    H5Event event = new H5Event();
                    // MessageType stays null, so userEventBus hands this JSON back to
                    // window.onReceiveWindowEvent. The \+ replacement is literal, not a regex.
                    event.Message = json.replace("\\+", "+");
                    EventBus.getDefault().post(event);
                }
            });

        }

        @JavascriptInterface
        public void getColor(final String backgroundColor, final String textColor) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The background takes any string Color.parseColor accepts, e.g. #FFFFFF.
                    // light selects setLightMode, dark selects setDarkMode, and any other value
                    // leaves the status bar mode unchanged.
                    findViewById(R.id.rootView).setBackgroundColor(Color.parseColor(backgroundColor));
                    if (textColor.equals("light")) {
                        StatusBarUtil.setLightMode(MainActivity.this);
                    } else if (textColor.equals("dark")) {
                        StatusBarUtil.setDarkMode(MainActivity.this);
                    }

                }
            });
        }

        @JavascriptInterface
        public void openWindow(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The URL becomes HOME_URL of a new MainActivity, so it opens as a pushed page
                    // with swipe-back.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_URL, url.replace("\\+", "+"));
                    intent.setClass(MainActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_right, 0);//动画实现界面左右滑动
                }
            });
        }

        @JavascriptInterface
        public void closeWindow() {
            // Only pushed pages (non-empty HOME_URL) finish. On the root page the call does
            // nothing.
            if (!TextUtils.isEmpty(home_url)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                        overridePendingTransition(0, R.anim.slide_out_to_right);
                    }
                });
            }
        }

        @JavascriptInterface
        public void back() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Goes through onBackPressed, so the skuPop check and the exit rules apply as
                    // they do for the hardware key.
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void saveImage(final String src, final String productNumber) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showSaveImageAlert(src, productNumber);
                }
            });
        }

        /**
         * Loads the image at detailUrl and shares linkUrl as a WeChat web page with that image as
         * its thumbnail. type selects the scene: 对话 is session, 朋友圈 is timeline, 收藏 is favorites,
         * and any other value falls back to session.
         */
        @JavascriptInterface
        public void weixinShare(final String title, final String description, final String detailUrl, final String linkUrl, final String type) {
            runOnUiThread(new Runnable() {
                public void run() {
                    getBitmapFromUrlOrBase64(detailUrl, new GetBitmapFromUrlListener() {
                        @Override
                        public void onGetBitmap(final Bitmap bmp) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (bmp == null) {
                                        promptDialog.showWarn("分享失败");
                                        return;
                                    }
                                    final IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, null);
                                    api.registerApp(com.talvevia.yjtshare.Constants.AppId);
                                    // compressImage halves the resolution until the JPEG is 32 KB
                                    // or less, and its bytes are then stored as thumbData.
                                    Bitmap thumbBmp = compressImage(bmp, 32 * 1024);
                                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                                    WXWebpageObject webpage = new WXWebpageObject();
                                    webpage.webpageUrl = linkUrl;
                                    WXMediaMessage msg = new WXMediaMessage(webpage);
                                    msg.title = title;
                                    msg.description = description;
                                    msg.thumbData = baos.toByteArray();
                                    // The thumbnail bytes are already in baos, so both bitmaps can
                                    // be recycled. thumbBmp is recycled separately only when
                                    // compressImage returned a different bitmap.
                                    bmp.recycle();
                                    if (thumbBmp != bmp) {
                                        thumbBmp.recycle();
                                    }

                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    req.message = msg;
                                    req.scene = type.equals("对话") ? SendMessageToWX.Req.WXSceneSession : type.equals("朋友圈") ? SendMessageToWX.Req.WXSceneTimeline : type.equals("收藏") ? SendMessageToWX.Req.WXSceneFavorite : SendMessageToWX.Req.WXSceneSession;
                                    api.sendReq(req);
                                }
                            });
                        }
                    });
                }
            });

        }

        @JavascriptInterface
        public void alipayH5(final String form) {
            runOnUiThread(new Runnable() {
                public void run() {
                    initPayWebView();
                    payWebView.loadData(form, "text/html", "UTF-8");
                }
            });
        }

        @JavascriptInterface
        public void errorReload() {
            runOnUiThread(new Runnable() {
                public void run() {
                    wvDetail.reload();
                }
            });
        }

        @JavascriptInterface
        public void getLocation() {
            // Starts the location permission flow in startLocation.
            startLocation();
        }

        @JavascriptInterface
        public String getAppVersion() {
            try {
                // Returns versionName. If the package lookup fails, a fixed message string is
                // returned instead.
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "未获取到版本号";
            }
        }

        @JavascriptInterface
        public void scanToH5(String str) {
            // The CaptureActivity result returns under SCAN_CODE, and onActivityResult passes the
            // escaped text to ScanrebackData.
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, CaptureActivity.class);
            startActivityForResult(intent, SCAN_CODE);
        }

        @JavascriptInterface
        public String getLocalEndpoint() {
            // This is the bundled web asset folder, the same one the shop-link rewrite in
            // shouldOverrideUrlLoading points to.
            return "file:///android_asset/www/";
        }

        @JavascriptInterface
        public String isOpenGPS() {
            // Returns the string 是 when either the GPS or the network provider is enabled, and 否
            // otherwise.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 通过网络获取位置
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps || network) {
                return "是";
            }

            return "否";
        }

        @JavascriptInterface
        public void toGPSSetting() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Request code 0 matches neither branch in onActivityResult, so the return only
            // reaches the permission helper and super.
            startActivityForResult(intent, 0);
        }

        @JavascriptInterface
        public void downApk(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {

                    // Once storage permissions are granted, UpdateUtil.downApk reports through
                    // downApkHandler, which calls downApkProgress or downApkError. A refusal calls
                    // downApkError with 未授权存储权限.
                    mPermissionsHelper = new PermissionsHelper.Builder(MainActivity.this)
                            .readExternalStorage()
                            .writeExternalStorage().build();
                    mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
                        @Override
                        public void allPermissionGranted() {
                            UpdateUtil.downApk(url, downApkHandler);
                        }

                        @Override
                        public void cancelToSettings() {
                            wvDetail.evaluateJavascript("javascript:downApkError('未授权存储权限')", null);
                        }
                    });
                    mPermissionsHelper.requestPermissions(MainActivity.this);

                }
            });
        }

        @JavascriptInterface
        public void installApk(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Install failures come back through downApkHandler as what -2, which calls
                    // installApkError.
                    UpdateUtil.installApk(url, downApkHandler);
                }
            });
        }

        @JavascriptInterface
        public void startPay(String tradeNO, String payType) {
            // Marks a payment pending and resets isSuccess, then dispatches on payType.
            // trade.appPreOrder goes to payAliPayMiniPro and trade.precreate to payAliPay.
            // wx.appPreOrder goes to payWX and uac.appOrder to payCloudQuickPay. Unknown types
            // start nothing but still leave isPay set.
            isPay = true;
            isSuccess = false;
            switch (payType) {
                case "trade.appPreOrder":
                    payAliPayMiniPro(tradeNO);
                    break;
                case "trade.precreate":
                    payAliPay(tradeNO);
                    break;
                case "wx.appPreOrder":
                    payWX(tradeNO);
                    break;
                case "uac.appOrder":
                    payCloudQuickPay(tradeNO);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This is the EventBus payload. MessageType weixinPay carries the WeChat payment result; a
     * null or any other type sends Message to the page as JavaScript.
     */
    public static class H5Event {
        public String MessageType;
        public String Message;
    }

    /**
     * Holds address parts and an outcome. Fields default to empty strings, with success true.
     */
    class LocationInfo {
        //国家
        String country = "";
        //省
        String province = "";
        //市
        String city = "";
        //区
        String district = "";
        //街
        String street = "";
        //门牌号
        String streetNum = "";
        //地址
        String address = "";
        //定位是否成功
        boolean success = true;
        //定位失败错误信息
        String errorMessage = "";
    }
}
