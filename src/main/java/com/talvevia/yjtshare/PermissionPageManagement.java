/*
 * Sends the user to this app's page in system settings, and tags the launch with REQUEST_CODE so
 * that the caller's onActivityResult can recognise the return.
 */
package com.talvevia.yjtshare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionPageManagement {
    //从设置页返回时的请求码
    public static final int REQUEST_CODE = 1024;

    //打开本APP在系统设置中的详情页
    public static void goToSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI holding this app's package name selects its details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
