// Stand-in for the ChinaUMS unified pay plugin, a payment service that can't be had here: it takes
// the request and pays nothing.
package com.chinaums.pppay.unify;

import android.content.Context;
import android.util.Log;

public class UnifyPayPlugin {
    private static UnifyPayPlugin instance;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        Log.i("UnifyPayPlugin", "stand-in, not paid: channel " + request.payChannel + ", data " + request.payData);
    }
}
