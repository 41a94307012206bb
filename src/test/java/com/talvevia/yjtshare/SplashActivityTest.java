/*
 * Runs SplashActivity against a MockWebServer on the local machine. The page bridge call
 * postWindowEvent passes a token and a base URL joined by "{spliter}". That makes the activity
 * POST the token to the server's activity_load path and point ApiUtil.ApiUrl at that base. The
 * answer decides whether the splash image is fetched, where an image tap or the skip button leads,
 * and how a failed request is prompted with copy and retry buttons.
 */
package com.talvevia.yjtshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.squareup.picasso.PicassoProvider;
import com.talvevia.yjtshare.util.ApiUtil;
import com.talvevia.yjtshare.xijian.R;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppHost {
    /**
     * Started on a free port in startSplash and shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();
    private SplashActivity splash;

    @Before
    public void startSplash() throws Exception {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Picasso takes its context from this provider, so it is created before the activity loads
        // any splash image.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The body is queued first, so the request triggered by the call gets it.
     */
    private void login(String body, String token) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        call(splash, R.id.wv_detail, "postWindowEvent", token + "{spliter}" + server.url("/"));
    }

    private MockResponse png() {
        return new MockResponse().setBody(new Buffer().write(png(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
    }

    @Test
    public void pageTokenAsksLoginShowsImageAndCountsDownToLoginPageOnce() throws Exception {
        assertEquals("file:///android_asset/www/launch_screen_to_confirm.html", web(splash, R.id.wv_detail).getLastLoadedUrl());
        // The image URL points back to the mock server, and login 0 marks the user as not logged
        // in.
        login("{\"code\":1,\"datas\":{\"login\":0,\"img\":\"" + server.url("/splash.png")
                + "\",\"url\":\"http://a.example/act\",\"str\":\"http://a.example/login\"}}", "tok");
        // Queued for the second request, which fetches the image.
        server.enqueue(png());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/index.php?fun=ajax_index&tg=activity_load", request.getPath());
        assertEquals("token=tok", request.getBody().readUtf8());
        // ApiUrl now holds the base URL passed after "{spliter}".
        assertEquals(server.url("/"), okhttp3.HttpUrl.get(ApiUtil.ApiUrl));
        waitFor(() -> splash.findViewById(R.id.tv_jump_to_go2).getVisibility() == View.VISIBLE);
        assertNotNull(splash.<android.widget.ImageView>findViewById(R.id.iv_splash_image).getDrawable());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.tv_jump_to_go).getVisibility());

        splash.findViewById(R.id.iv_splash_image).performClick(); // not logged in: stays
        assertNull(nextStarted());
        // After about 1.5 seconds of countdown, the skip label reads "跳过 3".
        Thread.sleep(1500);
        idle();
        assertEquals("跳过 3", ((android.widget.TextView) splash.findViewById(R.id.tv_jump_to_go2)).getText().toString());
        // Skip opens the login page, passing str as the LOGIN_URL extra.
        splash.findViewById(R.id.tv_jump_to_go2).performClick();
        assertEquals("http://a.example/login", nextStarted().getStringExtra(MainActivity.LOGIN_URL));
        Thread.sleep(3000);
        idle();
        assertNull(nextStarted()); // the countdown's end opens nothing more
    }

    @Test
    public void loggedInAnswerInDataOpensActivityPageOnImageTap() throws Exception {
        // This answer nests under "data", not "datas". The JSON text "act\\\\+1" parses to act\+1,
        // and the activity must drop the backslash to give act+1.
        login("{\"code\":1,\"data\":{\"login\":1,\"img\":\"\",\"url\":\"http://a.example/act\\\\+1\",\"str\":\"\"}}", "");
        waitFor(() -> splash.findViewById(R.id.tv_jump_to_go2).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.iv_splash_image).performClick();
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://a.example/act+1", next.getStringExtra(MainActivity.ACTIVITY_URL));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedRequestPromptsWithShortMessageCopyAndRetry() throws Exception {
        login("not json at all, the server answered with an error page", "tok");
        waitFor(() -> dialogText().startsWith("获取登录状态出错："));
        String text = dialogText();
        // The error detail is cut to 25 characters before the line break.
        assertEquals("获取登录状态出错：".length() + 25, text.indexOf('\n'));
        clickInDialog("复制");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("获取登录状态出错："));
        assertEquals(text, dialogText()); // 复制 keeps the prompt
        // The three requests are the first attempt and two retries; code 1 with no data still
        // moves on to the skip button.
        server.enqueue(new MockResponse().setResponseCode(500));
        clickInDialog("重试");
        waitFor(() -> dialogText().startsWith("获取登录状态出错：HTTP 500"));
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        clickInDialog("重试");
        waitFor(() -> server.getRequestCount() == 3 && splash.findViewById(R.id.tv_jump_to_go2).getVisibility() == View.VISIBLE);
    }
}
