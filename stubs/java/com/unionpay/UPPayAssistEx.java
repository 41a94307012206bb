// Stand-in for the UnionPay SDK, a payment service that can't be had here: it pays nothing.
package com.unionpay;

import android.app.Activity;
import android.util.Log;

public class UPPayAssistEx {
    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Log.i("UPPayAssistEx", "stand-in, not paid: tn " + tn + ", mode " + mode);
        return 0;
    }
}
