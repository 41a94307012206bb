/*
 * Checks MainActivity's APK download and install bridge calls, and its version check at start,
 * against a MockWebServer on the local machine. The version check POSTs type=android to the
 * edition path, and its answer decides whether an update dialog appears and whether it can be
 * cancelled. Downloads are saved under the app's external files directory and handed to the
 * installer through a FileProvider URI with a read grant.
 */
package com.talvevia.yjtshare;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.talvevia.yjtshare.util.ApiUtil;
import com.talvevia.yjtshare.xijian.R;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.xutils.common.util.MD5;

public class UpdateTest extends AppHost {
    /**
     * Filled with (byte)(i*7), giving a fixed body to compare the saved file against.
     */
    private static final byte[] APK = new byte[10000];
    private final MockWebServer server = new MockWebServer();

    static {
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 7);
    }

    @Before
    public void startServer() throws Exception {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private MockResponse apk() {
        return new MockResponse().setBody(new Buffer().write(APK));
    }

    private MainActivity start() {
        return main(new Intent(app, MainActivity.class));
    }

    private static String last(MainActivity a) {
        return web(a, R.id.wbv).getLastEvaluatedJavascript();
    }

    /**
     * Expects a view intent of the package-archive type whose URI comes from the app's provider
     * authority.
     */
    private void assertInstaller(Intent i, File file) throws Exception {
        assertNotNull("installer started", i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(FileProvider.getUriForFile(app, "com.talvevia.yjtshare.xijian.myprovider", file), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pageDownloadsApkUnderMd5WithProgressAndInstallsIt() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MyApplication.init();
        MainActivity a = start();
        String url = server.url("/v2/app.apk").toString();
        File file = new File(app.getExternalFilesDir(null), "apk/" + MD5.md5(url) + ".apk");

        // Before any download the file is missing, so installApk reports installApkError and
        // starts nothing.
        call(a, R.id.wbv, "installApk", url);
        idle();
        assertEquals("javascript:installApkError('安装失败')", last(a));
        assertNull(nextStarted());

        server.enqueue(apk());
        call(a, R.id.wbv, "downApk", url);
        // The installer start marks the end of the download; the last progress callback must be
        // 100.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        idle();
        assertEquals("/v2/app.apk", server.takeRequest().getPath());
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        assertEquals("javascript:downApkProgress(100)", last(a));
        assertInstaller(nextStarted(), file);

        // The file already saved under the MD5 of the URL is installed without a new request.
        call(a, R.id.wbv, "installApk", url);
        idle();
        assertInstaller(nextStarted(), file);

        // A 404 reports downApkError and starts no installer.
        server.enqueue(new MockResponse().setResponseCode(404));
        call(a, R.id.wbv, "downApk", server.url("/gone.apk").toString());
        waitFor(() -> "javascript:downApkError('下载失败')".equals(last(a)));
        assertNull(nextStarted());
    }

    /**
     * Points ApiUtil.ApiUrl at the server and queues the edition answer with the given newest and
     * lowest versions, the notes, the download URL and the APK size.
     */
    private MainActivity checkedStart(String latest, String lowest) throws Exception {
        ApiUtil.ApiUrl = server.url("/").toString();
        server.enqueue(new MockResponse().setBody("{\"datas\":{\"ZXBBH\":\"" + latest + "\",\"ZDBBH\":\"" + lowest
                + "\",\"GXNR\":\"修复问题\",\"XZDZ\":\"" + server.url("/app.apk") + "\",\"DX\":\"" + APK.length + "\"}}"));
        MainActivity a = start();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/index.php?fun=ajax_index&tg=edition", request.getPath());
        assertEquals("type=android", request.getBody().readUtf8());
        return a;
    }

    @Test
    public void newerVersionNumberByNumberOffersUpdateOncePerRun() throws Exception {
        // Versions compare part by part as numbers, so 2.3.10 beats 2.3.7 because 10 > 7, where
        // plain text order would not. The lowest value is not above the running version, so cancel
        // is offered.
        checkedStart("2.3.10", "2.3.7");
        waitFor(() -> !dialogText().isEmpty());
        assertEquals("更新\n修复问题\n取消\n确定\n", dialogText());
        clickInDialog("取消");
        assertEquals("", dialogText());
        // A second start in the same run sends no request and shows no dialog.
        start();
        Thread.sleep(500);
        idle();
        assertEquals(1, server.getRequestCount());
        assertEquals("", dialogText());
        assertNull(nextStarted());
    }

    @Test
    public void belowLowestSupportedCantCancelAndConfirmDownloadsAndInstalls() throws Exception {
        // The lowest supported version is above the running one (2.3.7 counts as current, as
        // sameVersionShowsNoDialog shows), so there is no cancel button.
        checkedStart("2.3.8", "2.3.8");
        waitFor(() -> !dialogText().isEmpty());
        assertEquals("更新\n修复问题\n确定\n", dialogText());
        server.enqueue(apk());
        clickInDialog("确定");
        // Confirming shows a ProgressDialog that is dismissed after the download, with progress
        // above 0, once update.apk is saved.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("/app.apk", server.takeRequest().getPath());
        assertFalse(progress.isShowing());
        assertTrue(((ProgressDialog) progress).getProgress() > 0);
        File file = new File(app.getExternalFilesDir(null), "update.apk");
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        assertInstaller(nextStarted(), file);
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // The newest version equals the running one, so no dialog appears.
        checkedStart("2.3.7", "2.3.0");
        Thread.sleep(500);
        idle();
        assertEquals("", dialogText());
    }
}
