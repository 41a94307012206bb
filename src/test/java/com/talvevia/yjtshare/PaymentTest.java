/*
 * Drives MainActivity's payment paths through bridge calls on its web view and checks what reaches
 * the page as the last evaluated script. It also checks the log lines written by UnifyPayPlugin
 * and UPPayAssistEx, the requests read from WeChat.sent, and the toasts shown. The pay and back
 * helpers pair a startPay call with a pause and a later resume, as leaving for a payment app and
 * coming back would. The static MainActivity.isSuccess carries results from SchemeActivity,
 * WXPayEntryActivity and WXEntryActivity to the page.
 */
package com.talvevia.yjtshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvevia.yjtshare.xijian.R;
import com.talvevia.yjtshare.xijian.wxapi.WXEntryActivity;
import com.talvevia.yjtshare.xijian.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/**
 * Each test reads WeChat.sent from index 0, so it relies on that list starting empty for every
 * test.
 */
@Config(shadows = AppHost.WeChat.class)
public class PaymentTest extends AppHost {
    /**
     * The page callback expected for an order that was not paid or failed.
     */
    private static final String NO = "javascript:paymentFun('false')";
    /**
     * Controller of the activity opened last by open(); pay and back pause and resume this same
     * instance.
     */
    private ActivityController<MainActivity> c;

    private MainActivity open() {
        // The activity starts on the page URL passed as EXTRA_URL; idle then runs posted
        // main-thread work before the test acts.
        c = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.EXTRA_URL, "http://a.example/")).setup();
        idle();
        return c.get();
    }

    /**
     * Every call opens a fresh MainActivity, so one order's result can reach the next only through
     * static state.
     */
    private void pay(String data, String type) throws Exception {
        call(open(), R.id.wbv, "startPay", data, type);
        c.pause();
    }

    /**
     * Resuming is when the page is told the outcome of a channel-paid order.
     */
    private String back() {
        c.resume();
        return js(c.get());
    }

    /**
     * Null when the web view has evaluated no script yet.
     */
    private static String js(Activity a) {
        return web(a, R.id.wbv).getLastEvaluatedJavascript();
    }

    /**
     * Takes the newest line for the tag; an empty log for the tag throws instead of returning
     * null.
     */
    private static String log(String tag) {
        List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag(tag);
        return l.get(l.size() - 1).msg;
    }

    /**
     * Only errCode "0000" may leave isSuccess true; for example, "6001" must give false.
     */
    private static void scheme(String code) {
        Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("yjtshare://pay?errCode=" + code))).create();
        assertEquals(code.equals("0000"), MainActivity.isSuccess);
    }

    @Test
    public void umsAndAlipayResultOnReturn() throws Exception {
        // A precreate order goes to UnifyPayPlugin on channel 02 with the JSON as data; nothing
        // reports payment, so resuming gives NO.
        pay("{\"q\":1}", "trade.precreate");
        assertTrue(log("UnifyPayPlugin").endsWith("channel 02, data {\"q\":1}"));
        assertEquals(NO, back());

        pay("m1", "trade.appPreOrder");
        assertEquals("请先安装支付宝", ShadowToast.getTextOfLatestToast());
        assertNull(back());
        assertFalse(log("UnifyPayPlugin").contains("m1"));

        // Lets the package manager resolve the alipays URI, so the next appPreOrder goes out on
        // channel 04.
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = alipay.activityInfo.name = "alipay";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        pay("m2", "trade.appPreOrder");
        assertTrue(log("UnifyPayPlugin").endsWith("channel 04, data m2"));
        scheme("0000");
        assertEquals("javascript:paymentFun('true')", back());
        // A paid order must not carry its success over to the next order.
        pay("{\"q\":2}", "trade.precreate");
        assertEquals("a later order left unpaid", NO, back());
        // 6001 arriving through the scheme link ends as NO.
        pay("m3", "trade.appPreOrder");
        scheme("6001");
        assertEquals(NO, back());
    }

    @Test
    public void wxMiniProgramAndAlipayH5Form() throws Exception {
        // Within one activity and without a pause, wx.appPreOrder sends a release-type mini
        // program launch with the order data in its path.
        MainActivity a = open();
        call(a, R.id.wbv, "startPay", "s9", "wx.appPreOrder");
        WXLaunchMiniProgram.Req r = (WXLaunchMiniProgram.Req) WeChat.sent.get(0);
        assertTrue(r.path.contains("s9"));
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, r.miniprogramType);

        // alipayH5 adds a hidden WebView as rootView's last child and loads the form HTML into it.
        call(a, R.id.wbv, "alipayH5", "<form/>");
        ViewGroup root = a.findViewById(R.id.rootView);
        WebView pv = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.GONE, pv.getVisibility());
        assertEquals("<form/>", shadowOf(pv).getLastLoadData().data);
    }

    @Test
    public void unionPayResult() throws Exception {
        MainActivity a = open();
        // Each row holds the pay_result extra, the expected paymentFun argument and the expected
        // toast, where null means no toast.
        for (String[] k : new String[][]{{"fail", "false", "云闪付支付失败"}, {"success", "true", null}, {"cancel", "false", "已取消支付"}}) {
            // The tn field of the JSON goes to UPPayAssistEx in mode 00.
            call(a, R.id.wbv, "startPay", "{\"tn\":\"123\"}", "uac.appOrder");
            assertTrue(log("UPPayAssistEx").contains("tn 123, mode 00"));
            // Clears earlier toasts, so a null expectation proves this result showed none.
            ShadowToast.reset();
            a.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", k[0]));
            assertEquals("javascript:paymentFun('" + k[1] + "')", js(a));
            assertEquals(k[2], ShadowToast.getTextOfLatestToast());
        }
        // A second result with no new order in between is answered NO, even though it reads
        // "success".
        a.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals(NO, js(a));
    }

    private static final String LINK = "yjtshare://pay?partnerid=p1&prepayid=w2&noncestr=n3&timestamp=4&sign=s%2B5&redirect_url=http%3A%2F%2Fa.example%2F";

    /**
     * A fresh WXPayEntryActivity handles one PayResp carrying the given code, and it must finish
     * afterwards.
     */
    private static void payResult(int code) {
        WXPayEntryActivity e = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp r = new PayResp();
        r.errCode = code;
        r.errStr = "bad";
        e.onResp(r);
        idle();
        assertTrue(e.isFinishing());
    }

    @Test
    public void wechatPayLinkThenResult() {
        MainActivity a = open();
        WebView wv = a.findViewById(R.id.wbv);
        WebViewClient wc = shadowOf(wv).getWebViewClient();
        // The client takes the link instead of loading it, building a PayReq from the query fields
        // plus the app id and the fixed Sign=WXPay package.
        assertTrue(wc.shouldOverrideUrlLoading(wv, LINK + "done"));
        PayReq q = (PayReq) WeChat.sent.get(0);
        assertEquals(String.join("|", Constants.AppId, "p1", "w2", "n3", "4", "s+5", "Sign=WXPay"),
                String.join("|", q.appId, q.partnerId, q.prepayId, q.nonceStr, q.timeStamp, q.sign, q.packageValue));
        // On success the page loads the redirect target.
        payResult(0);
        assertEquals("http://a.example/done", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wc.shouldOverrideUrlLoading(wv, LINK + "again"));
        // On cancel (-2) the page stays on the earlier URL.
        payResult(-2);
        assertEquals("http://a.example/done", shadowOf(wv).getLastLoadedUrl());
    }

    /**
     * Collects, in order, each H5Event posted to the default EventBus.
     */
    public static class Events {
        final List<MainActivity.H5Event> got = new ArrayList<>();

        @Subscribe
        public void on(MainActivity.H5Event e) {
            got.add(e);
        }
    }

    @Test
    public void wechatResultCodes() {
        Events ev = new Events();
        EventBus.getDefault().register(ev);
        // Expected outcomes: 0 gives the success text, -1 appends errStr "bad", -2 gives the
        // cancel text and -3 gives an empty message. isSuccess holds only for 0.
        int[] codes = {0, -1, -2, -3};
        String[] msgs = {"支付成功", "错误bad", "用户取消", ""};
        for (int i = 0; i < codes.length; i++) {
            payResult(codes[i]);
            MainActivity.H5Event h = ev.got.get(i);
            assertEquals("weixinPay:" + msgs[i], h.MessageType + ":" + h.Message);
            assertEquals(codes[i] == 0, MainActivity.isSuccess);
        }
        // A response that is not a payment posts no event, but the activity still finishes.
        WXPayEntryActivity e = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        e.onResp(new SendMessageToWX.Resp());
        assertEquals(4, ev.got.size());
        assertTrue(e.isFinishing());

        // WXEntryActivity also handles a PayResp. Its errCode defaults to 0, which counts as
        // success and posts a fifth event.
        WXEntryActivity w = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        w.onResp(new PayResp());
        assertTrue(MainActivity.isSuccess && w.isFinishing());
        assertEquals("支付成功", ev.got.get(4).Message);
    }

    @Test
    public void weixinShareScenes() throws Exception {
        // Seeded noise with alpha forced opaque does not compress, so the PNG tops 32 KB and the
        // thumbnail must be made smaller.
        int[] noise = new Random(1).ints(600 * 600).map(p -> p | 0xff000000).toArray();
        byte[] png = png(Bitmap.createBitmap(noise, 600, 600, Bitmap.Config.ARGB_8888));
        assertTrue(png.length > 32 * 1024);
        String src = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        MainActivity a = open();
        String[] scenes = {"对话", "朋友圈", "收藏", "其他"};
        // The unknown scene "其他" falls back to a session share.
        int[] want = {Req.WXSceneSession, Req.WXSceneTimeline, Req.WXSceneFavorite, Req.WXSceneSession};
        for (int i = 0; i < scenes.length; i++) {
            call(a, R.id.wbv, "weixinShare", "t" + i, "d" + i, src, "http://l/" + i, scenes[i]);
            int n = i + 1;
            // Sharing finishes off the calling thread, so the test waits for request i+1 to
            // arrive.
            waitFor(() -> WeChat.sent.size() == n);
            Req r = (Req) WeChat.sent.get(i);
            assertEquals(want[i], r.scene);
            assertEquals("http://l/" + i, ((WXWebpageObject) r.message.mediaObject).webpageUrl);
            assertEquals("t" + i + "d" + i, r.message.title + r.message.description);
            int len = r.message.thumbData.length;
            assertTrue(len > 0 && len < 32 * 1024);
        }
        // A source that is not an image data URI yields the failure dialog.
        call(a, R.id.wbv, "weixinShare", "t", "d", "no picture", "http://l/", "对话");
        waitFor(() -> dialogText().equals("分享失败\n"));
    }
}
