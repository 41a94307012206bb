/*
 * Receives the results the WeChat client sends back to the app and forwards payment outcomes to
 * MainActivity. onCreate and onNewIntent both hand the launching intent to the IWXAPI, which calls
 * back onReq or onResp. onResp stores success in the shared static MainActivity.isSuccess, posts
 * an H5Event on the default EventBus, and then closes the activity.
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

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ac3","bbbb");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpayentry);

        // The API object built here is reused by onNewIntent, which only runs on an instance whose
        // onCreate has already completed.
        api = WXAPIFactory.createWXAPI(this, Constants.AppId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest callback when this instance is reused
        // instead of recreated.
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
            // ERR_OK gives the success text, ERR_COMM gives the error text followed by errStr, and
            // ERR_USER_CANCEL gives the cancel text; any other code leaves Message empty while
            // isSuccess is false.
            h5Event.Message = (resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功": resp.errCode == BaseResp.ErrCode.ERR_COMM ? "错误"+resp.errStr : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "用户取消" : "");
            h5Event.MessageType = "weixinPay";
            EventBus.getDefault().post(h5Event);
        }
        // finish runs for every response type, so a non-payment response closes the activity
        // without posting any event.
        finish();
    }
}
