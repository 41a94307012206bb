/*
 * Shows a launch screen that, on first run, asks the user to accept the privacy policy and service
 * agreement, then after one second hands off to SplashActivity. setContentView sets up the window,
 * onCreate calls agreement, and agreement reads the shared "IsFirstRun" flag to choose between the
 * consent dialogs and going straight on. Accepting saves the flag and initialises MyApplication;
 * visitor mode initialises it without saving. Every path that proceeds goes through
 * checkLocationPermission to initData, whose timer is disposed in onDestroy.
 */
package com.talvevia.yjtshare;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.talvevia.yjtshare.xijian.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.concurrent.TimeUnit;

public class LaunchScreenActivity extends AppCompatActivity {

    private PermissionsHelper mPermissionsHelper;
    private Disposable timerDisposable;

    /**
     * Besides inflating the layout, this records the app name in Constants and makes the status
     * bar transparent, so the layout draws behind it on Lollipop and later and uses the older
     * translucent flag below that.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Constants.setAppName(getResources().getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //清除透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);
        agreement();
    }

    /**
     * The flag lives in the "yjtkmyj" preferences under "IsFirstRun" and defaults to true, so a
     * fresh install shows the dialog. MyApplication reads the same file and key, so both names
     * must change together.
     */
    private void agreement() {
        SharedPreferences settings = getSharedPreferences("yjtkmyj", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (settings.getBoolean("IsFirstRun", true)) {
            String message = "      鉴于您在使用我们的服务时，我们可能会收集和使用您的相关信息，为向您阐明用户信息收集、使用、共享、管理及保护的规则，在使用示例社区APP各项产品或服务前，请您务必仔细阅读并透彻理解《隐私政策》、《服务协议》，在确认充分理解并同意后使用相关产品或服务。一旦您开始使用示例社区APP各项产品或服务，即表示您已充分理解并同意本政策。";
            SpannableString msp = new SpannableString(message);
            // 95 and 101 are character offsets into message, end exclusive, marking a linked
            // title. Any edit to the text must recompute them and the 102 to 108 pair, or the
            // links will cover the wrong characters.
            msp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LaunchScreenActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.EXTRA_URL, "http://www.portal.example/wap/privacyPolicy.html");
                    startActivity(intent);
                }
            }, 95, 101, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            msp.setSpan(new ForegroundColorSpan(Color.BLUE), 95, 101, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LaunchScreenActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.EXTRA_URL, "http://www.portal.example/wap/about.html");
                    startActivity(intent);
                }
            }, 102, 108, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            msp.setSpan(new ForegroundColorSpan(Color.BLUE), 102, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The dialog cannot be cancelled, so the user must pick a button. Declining does not
            // leave the app; it opens a second dialog with the same links.
            IOSDialog dialog = new IOSDialog(this).builder()
                    .setTitle("提示")
                    .setMsg(msp, 3)
                    .setCancelable(false)
                    .setNegativeButton("不同意", v -> {
                        String message2 = "      根据政策要求，你需要同意“隐私政策”和“服务协议”,我们才能为你提供服务。";
                        SpannableString msp2 = new SpannableString(message2);
                        // Offsets 19 to 23 and 26 to 30 index into message2 the same way, so they
                        // must be recomputed if that text changes.
                        msp2.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(LaunchScreenActivity.this, MainActivity.class);
                                intent.putExtra(MainActivity.EXTRA_URL, "http://www.portal.example/wap/privacyPolicy.html");
                                startActivity(intent);
                            }
                        }, 19, 23, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        msp2.setSpan(new StyleSpan(Typeface.BOLD), 19, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        msp2.setSpan(new ForegroundColorSpan(Color.BLUE), 19, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        msp2.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(LaunchScreenActivity.this, MainActivity.class);
                                intent.putExtra(MainActivity.EXTRA_URL, "http://www.portal.example/wap/about.html");
                                startActivity(intent);
                            }
                        }, 26, 30, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        msp2.setSpan(new ForegroundColorSpan(Color.BLUE), 26, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        IOSDialog dialog2 = new IOSDialog(this).builder()
                                .setTitle("提示")
                                .setMsg(msp2, 3)
                                .setNegativeButton("访客模式", view -> {
                                    MyApplication.initVisitor();
                                    checkLocationPermission();
                                })
                                .setPositiveButton("同意", view -> {
                                    MyApplication.init();
                                    editor.putBoolean("IsFirstRun", false);
                                    editor.apply();
                                    checkLocationPermission();
                                });
                        // Clicks only reach the ClickableSpans when LinkMovementMethod is set on
                        // the message view; without it the blue text would be inert.
                        dialog2.getMsgView().setMovementMethod(LinkMovementMethod.getInstance());
                        dialog2.show();
                    })
                    .setPositiveButton("同意", v -> {
                        MyApplication.init();
                        editor.putBoolean("IsFirstRun", false);
                        editor.apply();
                        checkLocationPermission();
                    });
            dialog.getMsgView().setMovementMethod(LinkMovementMethod.getInstance());
            dialog.show();
        } else {
            checkLocationPermission();
        }
    }

    /**
     * Returns false when the runtime permission is denied. Otherwise it also checks the app-op:
     * below M there is no op name, so it returns true. On M up to before N the op cannot be
     * queried, checkOp keeps -10000 and the result is false. On N and later only MODE_ALLOWED
     * passes. Any exception returns true.
     */
    private boolean hasBeenGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // 低于 N 时无法查询，视为未授权
            int checkOp = -10000;
            String opstr = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                opstr = AppOpsManager.permissionToOp(permission);
            }
            if (opstr == null) {
                return true;
            }
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int callingUid = packageManager.getPackageUid(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                checkOp = appOpsManager.checkOpNoThrow(opstr, callingUid, context.getPackageName());
            }
            return (checkOp == AppOpsManager.MODE_ALLOWED);

        } catch (Exception ignore) {
        }
        return true;
    }

    /**
     * Despite the name, this only calls initData; it requests no permission.
     */
    private void checkLocationPermission() {
        initData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionsHelper.requestPermissionsResult(this, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPermissionsHelper.activityResult(this, requestCode);
    }

    /**
     * Observable.timer emits once after 1000 ms and then completes, so doOnComplete starts
     * SplashActivity exactly once. Disposing timerDisposable in onDestroy stops the hand-off if
     * the activity is destroyed first.
     */
    private void initData() {
        doCheckDeviceId();
        doCheckDBVersion();
        timerDisposable = Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(LaunchScreenActivity.this, SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // Finishing here stops the user from coming back to this screen.
                                // Passing 0, 0 to overridePendingTransition turns off the
                                // transition animation.
                                LaunchScreenActivity.this.finish();
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                })
                .subscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is still null if the activity is destroyed while a consent dialog is open,
        // because initData has not run yet.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
    }

    private void doCheckDeviceId() {

    }

    private void doCheckDBVersion() {

    }

    /**
     * The builder asks for storage read and write, fine location and camera. When all are granted
     * it goes on to initData; choosing settings instead finishes the activity.
     */
    private void checkPermission() {
        mPermissionsHelper = new PermissionsHelper.Builder(this)
                .readExternalStorage()
                .accessFineLocation()
                .cameraPermission()
                .writeExternalStorage()
                .build();
        mPermissionsHelper.setPermissionsResult(new PermissionsHelper.OnPermissionsResult() {
            @Override
            public void allPermissionGranted() {
                initData();
            }

            @Override
            public void cancelToSettings() {
                finish();
            }
        });
        mPermissionsHelper.requestPermissions(this);
    }

    /**
     * Left empty so that Back cannot leave the launch screen or get past the consent dialogs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Compares the screen's real size with the area the app can use; any shortfall is taken as
     * system bars. For example, real height 1920 and usable height 1794 returns true, and equal
     * sizes return false.
     */
    public static boolean navigationBarExist(WindowManager windowManager) {
        boolean hasNavigationBar = false;
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
         /* getRealMetrics is only available with API 17 and +*/
        display.getRealMetrics(displayMetrics);
        int mRealHeight = displayMetrics.heightPixels;
        int mRealWidth = displayMetrics.widthPixels;
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int mDisplayHeight = dm.heightPixels;
        int mDisplayWidth = dm.widthPixels;
        if ((mRealWidth - mDisplayWidth) > 0 || (mRealHeight - mDisplayHeight) > 0) {
            hasNavigationBar = true;
        }
        return hasNavigationBar;
    }

}
