// Stand-in for the Alipay SDK, a payment service that can't be had here. It pays nothing: an
// Alipay page (a host under alipay.com) is taken and answered as not paid; any other address is
// left to the WebView.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    /** Alipay's result code for a payment the user left unfinished. */
    private static final String NOT_PAID = "6001";

    public PayTask(Activity activity) {
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        callback.onPayResult(new H5PayResultModel(NOT_PAID, ""));
        return true;
    }
}
