/*
 * Keeps a static application Context and defers library setup until the user has accepted the
 * policy. onCreate calls init only if LaunchScreenActivity has already saved "IsFirstRun" as
 * false; otherwise that activity calls init or initVisitor after the dialog.
 */
package com.talvevia.yjtshare;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class MyApplication extends Application {

    public static List<MainActivity> activities = new ArrayList<MainActivity>();

    //创建一个上下文，拿到页面资源和硬件资源
    public static Context context;

    //需要隐私政策--》同意--》初始化
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        SharedPreferences sp = this.getSharedPreferences("yjtkmyj", Context.MODE_PRIVATE);
        sp.edit();
        if (!sp.getBoolean("IsFirstRun", true)) {
            init();
        }
    }

    /**
     * Casts the static context, so it only works once onCreate has assigned it.
     */
    public static void init() {
        //xUtils初始化
        x.Ext.init((MyApplication)context);
    }

    /**
     * Unlike init, this also starts Bugly crash reporting before setting up xUtils.
     */
    public static void initVisitor() {
        //for save crash info
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);
        //xUtils初始化
        x.Ext.init((MyApplication)context);
    }
}
