// Stand-in for the Alipay SDK, a payment service that can't be had here: only the calls the app makes.
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
