/*
 * Checks and requests a fixed list of runtime permissions and reports the outcome through
 * OnPermissionsResult. Builder collects the permission names, and build() passes them to the
 * helper. The caller must set the callback before requesting, then forward its
 * onRequestPermissionsResult and onActivityResult to requestPermissionsResult and activityResult,
 * because the helper has no hook of its own into the activity. Each check reads the current grant
 * state again rather than caching it.
 */
package com.talvevia.yjtshare;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {
    /**
     * requestPermissionsResult does not compare this code, so it treats any result forwarded to it
     * as its own.
     */
    private static final int REQUEST_CODE = 1023;
    private final List<String> permissions;
    private OnPermissionsResult permissionsResult;

    private PermissionsHelper(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setPermissionsResult(OnPermissionsResult permissionsResult) {
        this.permissionsResult = permissionsResult;
    }

    //已全部授予则直接回调，否则向系统申请缺少的权限
    public void requestPermissions(Activity activity) {
        List<String> missing = getMissingPermissions(activity);
        if (missing.isEmpty()) {
            // permissionsResult is not null-checked here or in the other callbacks. With an empty
            // permission list nothing is missing, so success is reported at once.
            permissionsResult.allPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void requestPermissionsResult(Activity activity, int[] grantResults) {
        //请求被打断时系统返回空结果，视为拒绝
        if (grantResults.length == 0) {
            permissionsResult.cancelToSettings();
            return;
        }
        // A single denial decides the result: {0, -1} reports cancelToSettings, and success is
        // reported only if every entry is granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsResult.cancelToSettings();
                return;
            }
        }
        permissionsResult.allPermissionGranted();
    }

    //从权限设置页返回后再检查一次
    public void activityResult(Activity activity, int requestCode) {
        // Any other request code, or a permission still missing, produces no callback at all.
        if (requestCode == PermissionPageManagement.REQUEST_CODE && getMissingPermissions(activity).isEmpty()) {
            permissionsResult.allPermissionGranted();
        }
    }

    private List<String> getMissingPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public interface OnPermissionsResult {
        void allPermissionGranted();

        void cancelToSettings();
    }

    public static class Builder {
        /**
         * Adding a permission twice keeps both entries, so it is checked and requested twice.
         */
        private final List<String> permissions = new ArrayList<>();

        public Builder(Activity activity) {
        }

        public Builder readExternalStorage() {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            return this;
        }

        public Builder writeExternalStorage() {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return this;
        }

        public Builder cameraPermission() {
            permissions.add(Manifest.permission.CAMERA);
            return this;
        }

        public Builder accessFineLocation() {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            return this;
        }

        public PermissionsHelper build() {
            // The list is handed over, not copied, so adding through this Builder after build()
            // also changes the helper's list.
            return new PermissionsHelper(permissions);
        }
    }
}
