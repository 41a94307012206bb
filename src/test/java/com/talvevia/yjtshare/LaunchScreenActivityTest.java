/*
 * Tests the first-run agreement prompt of LaunchScreenActivity and its hand-off to SplashActivity.
 * The IsFirstRun flag in the yjtkmyj preferences decides whether the prompt appears. Agreeing
 * stores false, while declining and then choosing visitor mode goes on without storing anything.
 * Each test ends by polling until SplashActivity is started, because the hand-off can come after
 * setup returns.
 */
package com.talvevia.yjtshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.talvevia.yjtshare.xijian.R;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

public class LaunchScreenActivityTest extends AppHost {
    private SharedPreferences prefs() {
        // The same preferences file the activity reads, so a test can preset the flag or inspect
        // it.
        return app.getSharedPreferences("yjtkmyj", Context.MODE_PRIVATE);
    }

    private void assertGoesToSplash() throws Exception {
        waitFor(() -> {
            Intent next = nextStarted();
            // Each poll consumes one started intent, so other activities are skipped until
            // SplashActivity appears or waitFor times out.
            return next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName());
        });
    }

    @Test
    public void firstRunAgreementLinksThenAgreeSavesAndGoesToSplash() throws Exception {
        Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        String text = dialogText();
        assertTrue(text, text.startsWith("提示\n") && text.contains("《隐私政策》、《服务协议》") && text.endsWith("不同意\n同意\n"));
        Spanned msg = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText();
        // The test expects the first span to cover 《隐私政策》 and to open the privacy policy, and the
        // second span to open the about page; both pass their URL in HOME_URL.
        ClickableSpan[] links = msg.getSpans(0, msg.length(), ClickableSpan.class);
        assertEquals("《隐私政策》", msg.subSequence(msg.getSpanStart(links[0]), msg.getSpanEnd(links[0])).toString());
        links[0].onClick(null);
        assertEquals("http://www.portal.example/wap/privacyPolicy.html", nextStarted().getStringExtra("HOME_URL"));
        links[1].onClick(null);
        assertEquals("http://www.portal.example/wap/about.html", nextStarted().getStringExtra("HOME_URL"));

        clickInDialog("同意");
        assertFalse(prefs().getBoolean("IsFirstRun", true));
        assertGoesToSplash();
    }

    @Test
    @Config(shadows = LaunchScreenActivityTest.NoBugly.class)
    public void disagreeThenVisitorGoesOnWithoutSaving() throws Exception {
        Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        clickInDialog("不同意");
        // Backs out of the dialog shown after 不同意; the dialog that shows next must offer 访客模式 and
        // 同意.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(dialogText().contains("访客模式\n同意\n"));
        clickInDialog("访客模式");
        // Visitor mode still gets as far as crash-report setup, which the NoBugly shadow records.
        assertTrue(NoBugly.started);
        // The flag is still unset and reads as its default of true, so the prompt appears again on
        // the next start.
        assertTrue(prefs().getBoolean("IsFirstRun", true));
        assertGoesToSplash();
    }

    @Test
    public void laterStartShowsNoDialog() throws Exception {
        prefs().edit().putBoolean("IsFirstRun", false).apply();
        Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        // An empty string means no dialog is showing.
        assertEquals("", dialogText());
        assertGoesToSplash();
    }

    /** Bugly uploads to its own host: a test lets it send nothing. */
    @Implements(CrashReport.class)
    public static class NoBugly {
        /**
         * Set by the shadow, so the test can see that crash-report setup was reached without
         * anything being uploaded.
         */
        static boolean started;

        @Implementation
        protected static void initCrashReport(Context context, String appId, boolean debug) {
            started = true;
        }
    }
}
