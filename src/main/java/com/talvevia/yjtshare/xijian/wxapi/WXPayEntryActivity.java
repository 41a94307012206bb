/*
 * Handles the payment callback that WeChat delivers to the app and relays the outcome to
 * MainActivity. Each incoming intent, whether it arrives at creation or through onNewIntent, is
 * passed to the IWXAPI, which dispatches it to onReq or onResp. For payment responses, onResp sets
 * the static MainActivity.isSuccess flag and publishes an H5Event of type "weixinPay" through the
 * default EventBus before finishing.
 */
package com.talvevia.yjtshare.xijian.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvevia.yjtshare.Constants;
import com.talvevia.yjtshare.MainActivity;
import com.talvevia.yjtshare.xijian.R;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ac3","bbbb");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpayentry);

        // Constants.AppId is passed when the API is created; onNewIntent reuses this same api
        // instance.
        api = WXAPIFactory.createWXAPI(this, Constants.AppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls consistent with the callback
        // that is being handled now.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("ac3","aaaa");
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            MainActivity.H5Event h5Event = new MainActivity.H5Event();
            MainActivity.isSuccess = (resp.errCode == BaseResp.ErrCode.ERR_OK);
            // For example, ERR_USER_CANCEL produces the cancel message with isSuccess false, and
            // ERR_COMM appends the SDK's errStr to the error prefix. Codes that are not matched
            // yield an empty Message.
            h5Event.Message = (resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功": resp.errCode == BaseResp.ErrCode.ERR_COMM ? "错误"+resp.errStr : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "用户取消" : "");
            h5Event.MessageType = "weixinPay";
            EventBus.getDefault().post(h5Event);
        }
        // Every call to onResp, including responses that are not payments, ends here and closes
        // this screen.
        finish();
    }
}
