/*
 * Handles the result of a location permission request for MainActivity. A grant runs the
 * activity's initData. A refusal also runs initData, then stores false under IsFirstGetLocation in
 * the yjtkmyj preferences and shows a short failure toast.
 */
package com.talvevia.yjtshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

class LocationPermissionResult implements PermissionsHelper.OnPermissionsResult{
    final MainActivity activity;
    LocationPermissionResult(final MainActivity activity){
        this.activity = activity;
    }
    @Override
    public void allPermissionGranted() {
        activity.initData();
    }

    @Override
    public void cancelToSettings() {
        activity.initData();
        // apply() writes the flag in the background, so the toast does not wait for the disk.
        SharedPreferences preferences = activity.getSharedPreferences("yjtkmyj", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsFirstGetLocation", false);
        editor.apply();
        Toast.makeText(activity, "权限获取失败", Toast.LENGTH_SHORT).show();
    }
}
