/*
 * Handles a callback delivered as a URI. It sets MainActivity.isSuccess from the "errCode" query
 * parameter, closes itself at once, and brings this app's task back to the front.
 */
package com.talvevia.yjtshare;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.talvevia.yjtshare.xijian.R;

import java.util.List;

public class SchemeActivity extends Activity {
    private final static String KEY_ERROR_CODE = "errCode";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Expects the launching intent to carry a data URI.
        String errorCode = getIntent().getData().getQueryParameter(KEY_ERROR_CODE);
        // TextUtils.equals returns false when the parameter is missing, so only the exact code
        // "0000" counts as success.
        MainActivity.isSuccess  = TextUtils.equals("0000", errorCode);//判断是否授权成功
        finish();
        bring2Front();
    }

    private void bring2Front() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Checks at most three running tasks and moves the first one whose top activity belongs to
        // this package to the front, along with the home screen.
        List<ActivityManager.RunningTaskInfo> recentTaskInfos = mActivityManager.getRunningTasks(3);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : recentTaskInfos) {
            if (getPackageName().equals(runningTaskInfo.topActivity.getPackageName())) {
                mActivityManager.moveTaskToFront(runningTaskInfo.id,
                        ActivityManager.MOVE_TASK_WITH_HOME);
                break;
            }
        }
    }
}
