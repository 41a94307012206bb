/*
 * Shows a launch screen that loads a bundled HTML page in a WebView, which hands a login token and
 * API address back through a JavaScript bridge. Once the window layout is known, the content and
 * WebView heights are set and the page is loaded. The page's postWindowEvent call starts a
 * background Retrofit request, and its answer returns to the UI thread. That answer fills the
 * login flag, the two URLs and the splash image, then shows a skip control, counting down for some
 * app names, that opens MainActivity.
 */
package com.talvevia.yjtshare;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talvevia.yjtshare.util.ApiUtil;
import com.talvevia.yjtshare.util.LoginBean;
import com.talvevia.yjtshare.util.LoginDataBean;
import com.talvevia.yjtshare.xijian.R;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;
import retrofit2.HttpException;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView iv_splash_image;
    TextView tv_jump_to_go;
    TextView tv_jump_to_go2;
    WebView wvDetail;
    /**
     * Filled from the login answer in onGetLoginData and empty until then, so tapping the image
     * before the answer arrives does nothing.
     */
    String activityUrl="";
    String mainUrl="";
    String imageUrl="";
    /**
     * True only when the login answer's login field is 1.
     */
    boolean isLogin=false;
    /**
     * clock holds the seconds left in startClocking's countdown. statusBarHeight stays 0 if the
     * system dimension is not found, and the WebView then gets the full wrapper height.
     */
    private int clock=4,statusBarHeight=0;
    /**
     * Set once MainActivity has been started, so initData navigates at most once even if the
     * countdown ends and a skip control is also tapped.
     */
    private boolean isInited=false;

    /**
     * Called from onCreate, so the window bars are set right after the layout. On Lollipop and
     * later the status bar is drawn clear and the navigation bar is translucent; before that the
     * status bar is made translucent by flag.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // onGetLoginData compares this stored name to decide which skip control to show.
        Constants.setAppName(this.getResources().getString(R.string.app_name));

        wvDetail = findViewById(R.id.wv_detail);
        // Set up before any page loads, so JavaScript and the appJsContext bridge exist when
        // initLoad runs.
        initWebView(wvDetail);
        // The platform status bar height is used to shorten the WebView; light mode is set only
        // when the dimension is found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            StatusBarUtil.setLightMode(this);
        }

        iv_splash_image = findViewById(R.id.iv_splash_image);
        tv_jump_to_go = findViewById(R.id.tv_jump_to_go);
        tv_jump_to_go2 = findViewById(R.id.tv_jump_to_go2);
        iv_splash_image.setOnClickListener(this);
        tv_jump_to_go.setOnClickListener(this);
        tv_jump_to_go2.setOnClickListener(this);
        // Both skip controls stay hidden but keep their layout space until the login answer
        // decides which one, if any, to show.
        tv_jump_to_go.setVisibility(View.INVISIBLE);
        tv_jump_to_go2.setVisibility(View.INVISIBLE);

        getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        final View wrapperView = findViewById(R.id.rootView);
        final View contentView = findViewById(R.id.rootContentView);
        wrapperView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removed first so the sizing and page load happen once; otherwise the layout pass
                // caused by the new layout params would fire this again and reload the page.
                wrapperView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SplashActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
                        // The content view grows by its own top padding, so the area below the
                        // padding still matches the wrapper height.
                        contentParams.height = wrapperView.getHeight() + contentView.getPaddingTop();
                        contentView.setLayoutParams(contentParams);
                        ViewGroup.LayoutParams webParams = wvDetail.getLayoutParams();
                        // Example: a 2210 px wrapper and a 63 px status bar give a 2147 px
                        // WebView.
                        webParams.height = wrapperView.getHeight() - statusBarHeight;
                        wvDetail.setLayoutParams(webParams);
                        // Loading only after sizing lets the page first render at its final
                        // height.
                        initLoad();
                    }
                });

            }
        });
    }
    /**
     * The login request starts only when this page calls postWindowEvent on the bridge.
     */
    protected void initLoad(){
        wvDetail.loadUrl("file:///android_asset/www/launch_screen_to_confirm.html");
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_splash_image:
                // Only a logged-in user with a non-empty activity URL leaves by tapping the image;
                // otherwise the tap is ignored.
                if(!TextUtils.isEmpty(activityUrl) && isLogin) {
                    // Marking inited stops initData from starting MainActivity a second time when
                    // the countdown ends.
                    isInited = true;
                    Intent intent = new Intent();
                    // String.replace is literal here, so a backslash-plus pair becomes a plus,
                    // e.g. a\+b turns into a+b.
                    intent.putExtra(MainActivity.ACTIVITY_URL, activityUrl.replace("\\+", "+"));
                    intent.setClass(this, MainActivity.class);
                    this.startActivity(intent);
                    this.overridePendingTransition(R.anim.slide_in_from_right, 0);
                    this.finish();
                }
                break;
            // Either skip control goes to MainActivity with the main URL through the once-only
            // initData.
            case R.id.tv_jump_to_go2:
            case R.id.tv_jump_to_go:
                initData();
                break;
        }
    }
    @Override
    public void onBackPressed() { }
    private void initData() {
        if(isInited)
            return;
        isInited = true;

        Intent intent = new Intent();
        intent.putExtra(MainActivity.LOGIN_URL, mainUrl);
        intent.setClass(this, MainActivity.class);
        this.startActivity(intent);
        // No transition animation; finish removes the splash so back in MainActivity does not
        // return here.
        this.overridePendingTransition(0, 0);
        this.finish();
    }
    protected void initWebView(WebView wv) {
        WebSettings settings = wv.getSettings();
        // JavaScript must be on for the bundled page and the appJsContext bridge.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true); //将图片调整到适合webView的大小
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        settings.setRenderPriority(WebSettings.RenderPriority.LOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Database, app cache and geolocation data all share one directory under the app's files
        // dir, ending in /webcache.
        String appCacheDir = this.getFilesDir().getAbsolutePath() + SplashActivity.APP_CACHE_DIRNAME;
        settings.setDatabasePath(appCacheDir);
        settings.setAppCachePath(appCacheDir);
        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(appCacheDir);
        // Fixed at 100 so the system font size does not rescale the page text.
        settings.setTextZoom(100);
        class JsInterface {
            @JavascriptInterface
            public String getLocalEndpoint() {
                return "file:///android_asset/www/";
            }
            @JavascriptInterface
            public void saveImage(final String src) { }
            @JavascriptInterface
            public void closeWindow() { }
            @JavascriptInterface
            public void getColor(final String topColor, final String fontColor) { }
            @JavascriptInterface
            public void postWindowEvent(final String jsonstring) {
                System.out.println("100000000000000000");
                System.out.println(jsonstring);
                System.out.println("00000000000000001");
                // Expects token{spliter}apiUrl: for "abc{spliter}host", jss[0] is "abc" and jss[1]
                // is "host". The braces are escaped because split takes a regex; without the
                // separator there is no jss[1] and the index throws.
                String[] jss = jsonstring.split("\\{spliter\\}");

                final String tempToken = jss[0];
                // The address goes into the shared ApiUtil field and is also passed to
                // getLoginData, which keeps it for retries.
                ApiUtil.ApiUrl = jss[1];
                // Bridge methods run on a WebView thread, not the UI thread, so the request is
                // started from the UI thread.
                SplashActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        getLoginData(ApiUtil.ApiUrl, tempToken);
                    }
                });
            }
            @JavascriptInterface
            public void errorReload() { }
            @JavascriptInterface
            public void weixinShare(final String title, final String description, final String imageUrl, final String url, final String scene) { }
            @JavascriptInterface
            public void openWindow(final String url) { }
            @JavascriptInterface
            public void alipayH5(final String form) { }
            @JavascriptInterface
            public void back() { }
        }
        // Registered under the name the page calls, appJsContext.
        wv.addJavascriptInterface(new JsInterface(), "appJsContext");
    }
    private void onGetLoginData(LoginBean loginData) {
        // A null answer leaves the screen as it is, with no skip control and no countdown.
        if(loginData != null) {
            LoginDataBean data = loginData.datas;
            // datas takes precedence; data is read only when datas is null.
            if(data == null)
                data = loginData.data;
            // An answer with neither datas nor data counts as not logged in. Only login == 1
            // counts as logged in.
            if(data == null)
                data = new LoginDataBean();
            this.isLogin = data.login == 1;
            this.activityUrl = data.url;
            this.mainUrl = data.str;
            imageUrl = data.img;
            // With an image URL the skip control appears only after Picasso finishes, whether the
            // load succeeds or fails; without one it appears at once.
            if(!TextUtils.isEmpty(imageUrl)) {
                Picasso.get().load(imageUrl).into(iv_splash_image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // jljc shows the first skip text with no countdown, so the user must tap
                        // it; kmyj and xijian show the second and count down; any other app name
                        // shows neither.
                        if(Constants.app_name.equals(Constants.jljcAppName)) {
                            tv_jump_to_go.setVisibility(View.VISIBLE);
                        }else if(Constants.app_name.equals(Constants.kmyjAppName) || Constants.app_name.equals(Constants.xijianAppName)){
                            tv_jump_to_go2.setVisibility(View.VISIBLE);
                            startClocking();
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        if(Constants.app_name.equals(Constants.jljcAppName)) {
                            tv_jump_to_go.setVisibility(View.VISIBLE);
                        }else if(Constants.app_name.equals(Constants.kmyjAppName) || Constants.app_name.equals(Constants.xijianAppName)){
                            tv_jump_to_go2.setVisibility(View.VISIBLE);
                            startClocking();
                        }
                    }
                });
            }else{
                if(Constants.app_name.equals(Constants.jljcAppName)) {
                    tv_jump_to_go.setVisibility(View.VISIBLE);
                }else if(Constants.app_name.equals(Constants.kmyjAppName) || Constants.app_name.equals(Constants.xijianAppName)){
                    tv_jump_to_go2.setVisibility(View.VISIBLE);
                    startClocking();
                }
            }
        }
    }
    /**
     * Runs the Retrofit call synchronously on a new thread and hands the answer or the failure
     * back to the UI thread, where the dialog and views live.
     */
    private void getLoginData(final String apiUrl, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response<LoginBean> response = ApiUtil.getLoginApiServices(SplashActivity.this, apiUrl)
                            .getLogin(token).execute();
                    final LoginBean res = response.body();
                    // Retrofit gives a null body for a non-success status; turning it into an
                    // HttpException sends it down the same error path.
                    if (res == null)
                        throw new HttpException(response);
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onGetLoginData(res);
                        }
                    });
                } catch (Exception e) {
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final PromptDialog promptDialog = new PromptDialog(SplashActivity.this);
                            PromptButton b1 = new PromptButton("复制", new PromptButtonListener() {
                                @Override
                                public void onClick(PromptButton button) {
                                    ClipboardManager cmb = (ClipboardManager) SplashActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setPrimaryClip(ClipData.newPlainText("获取登录状态出错", "获取登录状态出错：" + e.getMessage()));
                                    Toast.makeText(SplashActivity.this, "已复制", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // The copy button keeps the dialog open, so the retry button stays
                            // reachable after copying.
                            b1.setDismissAfterClick(false);
                            // Without a message the exception's simple class name is shown, e.g.
                            // SocketTimeoutException, which at 22 characters is kept whole; a
                            // message of exactly 26 characters is also kept.
                            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                            // Messages longer than 26 characters are cut to their first 25 so the
                            // alert stays short.
                            if (msg.contains("No address associated with hostname")) {
                                msg = "请检查你的网络";
                            } else if (msg.length() > 26) {
                                msg = msg.substring(0, 25);
                            }
                            promptDialog.showWarnAlert("获取登录状态出错：" + msg, b1, new PromptButton("重试", new PromptButtonListener() {
                                @Override
                                public void onClick(PromptButton button) {
                                    promptDialog.dismiss();
                                    // Retry repeats the request with the same address and token,
                                    // on a new thread.
                                    getLoginData(apiUrl, token);
                                }
                            }));
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Counts clock down from 4 on a background thread, showing 跳过 3, 2, 1 and 0 one second apart,
     * then calls initData on the UI thread. An interrupted sleep skips the decrement, so that
     * second is waited again.
     */
    private void startClocking() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(clock>0){
                    try{
                        Thread.sleep(1000);
                        clock--;
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_jump_to_go2.setText("跳过 " + clock);
                            }
                        });
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        }).start();
    }
    /**
     * Returns the width difference between real and usable metrics when it is positive, else the
     * height difference. Example: real 1080x2340 and usable 1080x2210 give no width difference, so
     * 130 is returned; equal metrics return 0.
     */
    public static int navigationBarExist(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        //获取当前屏幕的真实高度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;
        int realWidth = displayMetrics.widthPixels;
        //这个方法获取可能不是真实屏幕的高度
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        int usableWidth = metrics.widthPixels;

        if (realWidth - usableWidth > 0) {
            return realWidth - usableWidth;
        }
        return realHeight - usableHeight;
    }
    private static final String APP_CACHE_DIRNAME = "/webcache";
}
