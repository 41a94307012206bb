/*
 * Checks a server for a newer app version, then downloads and installs the APK. checkVersion
 * fetches version info on a worker thread and compares it with the installed versionName on the UI
 * thread. When the server version is newer, it opens a TipsAlertDialog. Confirming creates the pd
 * progress dialog and starts DownloadTask, which streams the APK into the file the constructor
 * prepared and then launches the package installer. The static methods downApk and installApk are
 * a separate path: they use xUtils, save under an MD5-named file in an apk folder, and report to a
 * Handler.
 */
package com.talvevia.yjtshare.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.talvevia.yjtshare.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UpdateUtil {
    /**
     * Activity used for dialogs, toasts, runOnUiThread, the Retrofit client and starting the
     * installer.
     */
    private Activity context;
    /**
     * When true, a toast reports that no newer version exists; a newer version gets the dialog
     * either way.
     */
    private boolean showLatestVersionTips;
    /**
     * Created in the confirm click handler just before DownloadTask starts, because the task's
     * callbacks use it without a null check.
     */
    private ProgressDialog pd;
    /**
     * Absolute path that DownloadTask writes to and onPostExecute installs from; it is set once
     * here.
     */
    private String apkPath;
    
    public UpdateUtil(Activity context, boolean showLatestVersionTips) {
        this.context = context;
        this.showLatestVersionTips = showLatestVersionTips;
        File fileDir = context.getExternalFilesDir(null);
        if(!fileDir.exists()){
            fileDir.mkdir();
        }
        // getExternalFilesDir with a name gives a path under the app's external files directory.
        // If a directory sits there, it is deleted so that an empty file can be created at the
        // same path for DownloadTask to overwrite.
        File file = context.getExternalFilesDir("update.apk");
        apkPath = file.getAbsolutePath();
        if(file.exists() && file.isDirectory()){
            file.delete();
        }
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //每次运行只检查一次版本；有新版本时弹出更新提示
    public void checkVersion() {
        // Returns without setting the flag when ApiUrl is empty, so a later call made after ApiUrl
        // is set still runs the check.
        if (ApiUtil.IsVersionChecked || TextUtils.isEmpty(ApiUtil.ApiUrl)) {
            return;
        }
        // The flag is set before the request, so a failed request or parse is not retried during
        // this process.
        ApiUtil.IsVersionChecked = true;
        // execute() is a blocking network call, so it runs off the main thread; the result returns
        // through runOnUiThread because dialogs must be shown on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A network error or a null body throws here; the catch below only prints it,
                    // so no dialog appears.
                    final VersionInfoDataBean info = ApiUtil.getLoginApiServices(context, ApiUtil.ApiUrl)
                            .getVersionInfo("android").execute().body().datas;
                    final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // notSupport is true when the installed version is below the minimum
                            // one. For example, installed 1.0 against a minimum of 1.2 gives
                            // compareVersion -2, and that forces the update. DX is parsed as an
                            // int and later used as the fallback download length.
                            if (compareVersion(info.ZXBBH, versionName) > 0) {
                                haveNewApk(info.XZDZ, info.GXNR, Integer.parseInt(info.DX), compareVersion(versionName, info.ZDBBH) < 0);
                            } else if (showLatestVersionTips) {
                                Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //逐段按数字比较版本号，如 2.3.10 > 2.3.9
    private static int compareVersion(String version1, String version2) {
        // split takes a regex, so the dot is escaped; an unescaped dot would match every
        // character.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Missing segments count as 0, so 1.2 equals 1.2.0. A segment that is not a number
            // throws NumberFormatException.
            int number1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int number2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (number1 != number2) {
                // Callers use only the sign. Comparing 1.10 with 1.9.5 stops at the second segment
                // and returns 10 - 9 = 1.
                return number1 - number2;
            }
        }
        return 0;
    }

    /**
     * When notSupport is true there is no cancel button, and confirming leaves the prompt open.
     * Because the dialog blocks the back key, the user cannot skip the update.
     */
    private void haveNewApk(final String downloadUrl, final String updateLog, final int downloadSize, final boolean notSupport) {
        final TipsAlertDialog builder = new TipsAlertDialog(context);
        // show() must come before the setters, because the dialog's views are looked up in its
        // onCreate, which runs during show().
        builder.show();
        builder.setTitleText("更新");
        builder.setContentText(updateLog, Gravity.CENTER);
        builder.setConfirmButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd = new ProgressDialog(context);
                pd.setCancelable(false);// 必须一直下载完,不能取消
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setMessage("正在下载更新...");
                // The size is passed as a string so that doInBackground can parse it as the
                // fallback length when the server sends no Content-Length.
                new DownloadTask(context).execute(downloadUrl, downloadSize + "");
                // For a forced update, the prompt is left open while the download runs.
                if (!notSupport) {
                    builder.dismiss();
                }
            }
        });
        if (!notSupport) {
            builder.setCancelButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 拒绝更新
                    builder.dismiss();
                }
            });
        }
    }

    /**
     * Launches the installer for an APK that downApk saved for the same URL; both derive the file
     * name from the URL's MD5, so the paths match. The handler gets -2 when the file is missing or
     * when starting the installer throws.
     */
    public static void installApk(String downloadUrl, final Handler handler){
        String apkName = MD5.md5(downloadUrl);
        String apkPath = MyApplication.context.getExternalFilesDir(null) + "/apk/" + apkName + ".apk";
        if (!(new File(apkPath).exists())) {
            if (null != handler) {
                handler.sendEmptyMessage(-2);
            }
            return;
        }
        try {
            Uri uri;
            // Below Android 7.0 a file URI is passed. From 7.0 on, file URIs leaving the app are
            // rejected, so a content URI is taken from the FileProvider registered with the
            // package name plus .myprovider, and the read-permission flag lets the installer open
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(apkPath));
            } else {
                uri = FileProvider.getUriForFile(MyApplication.context, MyApplication.context.getPackageName() + ".myprovider", new File(apkPath));
            }

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK is required because the application context, not an activity, starts the
            // installer.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.context.startActivity(installIntent);
        } catch (Exception e) {
            if (null != handler) {
                handler.sendEmptyMessage(-2);
            }
        }
    }

    /**
     * Downloads with xUtils into the same MD5-named path that installApk uses. The handler gets 0
     * on start, 0 to 100 while loading, 100 on success and -1 with a message on error. On success
     * this method also starts the installer itself.
     */
    public static void downApk(String downloadUrl, final Handler handler) {
        String apkDir = MyApplication.context.getExternalFilesDir(null) + "/apk/";
        if (!(new File(apkDir).exists())) {
            // mkdir creates only this last folder; its parent is the directory returned by
            // getExternalFilesDir.
            new File(apkDir).mkdir();
        }
        String apkName = MD5.md5(downloadUrl);
        String apkPath = MyApplication.context.getExternalFilesDir(null) + "/apk/" + apkName + ".apk";
        if ((new File(apkPath).exists())) {
            // A previous file at this path is removed before the new download is saved there.
            new File(apkPath).delete();
        }
        RequestParams params = new RequestParams(downloadUrl);
        // Auto-rename is off so that the file lands exactly at apkPath, where installApk looks for
        // it.
        params.setAutoRename(false);
        params.setSaveFilePath(apkPath);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                //可到成功回掉下进行安装，也可使用安装下面的方法进行安装
                if (null != handler) {
                    // The handler hears of success before the installer is launched.
                    handler.sendEmptyMessage(100);
                }
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(result);
                } else {
                    uri = FileProvider.getUriForFile(MyApplication.context, MyApplication.context.getPackageName() + ".myprovider", result);
                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.context.startActivity(installIntent);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                Message message = new Message();
                // -1 marks a download failure and obj carries the text to show; installApk reports
                // its failures as -2.
                message.what = -1;
                message.obj = "下载失败";
                if (null != handler) {
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                //下载回调取消时候的回调
            }

            @Override
            public void onFinished() {
                //下载回调完成时候的回调
            }

            @Override
            public void onWaiting() {
                //下载等待的时候的回调
            }

            @Override
            public void onStarted() {
                //下载开始的时候回调
                if (null != handler) {
                    handler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                //下载中的回调,已加载进度
                final int progress = (int) ((float)current / total * 100);
                if (null != handler) {
                    handler.sendEmptyMessage(progress);
                }
            }
        });
    }

    /**
     * Inner class, so it can use the outer pd, apkPath and context. Its result string is null on
     * success and holds error text otherwise.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context mContext;

        public DownloadTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fixed 0 to 100 range matches the percent values that doInBackground publishes.
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect(); // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                // A non-200 status is returned as text, which onPostExecute treats as failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();}
                // getContentLength returns -1 when the server sends no length. The size from the
                // version info is then used, and if that is also 0 no progress is published.
                int fileLength = connection.getContentLength();
                if (0 >= fileLength) {
                    fileLength = Integer.parseInt(sUrl[1]);
                }
                // download the file
                input = connection.getInputStream();
                // Overwrites the file that the constructor prepared at apkPath.
                output = new FileOutputStream(apkPath);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (0 < fileLength) { // only if total length is known
                        // total is a long, so total * 100 does not overflow for large files;
                        // 1,000,000 of 4,000,000 bytes gives 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception text becomes the result, so onPostExecute shows the failure toast.
                return e.toString();
            } finally {
                // The streams are closed and the connection is dropped on every exit path,
                // including the early return for an HTTP error.
                try {
                    if (null != output) {
                        output.close();
                    }
                    if (null != input) {
                        input.close();
                    }
                } catch (IOException e) {
                    // close failures are ignored
                }
                if (null != connection) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress is published before each chunk is written, so 100 can arrive before the
            // last bytes are on disk. Capping at 99 avoids showing completion early.
            if (progress[0] >= 99) {
                pd.setProgress(99);
            } else {
                pd.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            // Any non-null result means failure, so the installer starts only after a full
            // download.
            if (null != result) {
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                return;
            } else {
                Toast.makeText(context, "下载完成", Toast.LENGTH_LONG).show();
            }
            File file = new File(apkPath);
            // 安装
            Uri uri;
            // Same URI choice as in installApk: a file URI below Android 7.0 and a FileProvider
            // content URI from then on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".myprovider", file);
            }
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
        }
    }
}
