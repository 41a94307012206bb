/*
 * Reports through a listener whether the device has a connected active network. onCreate registers
 * a receiver for connectivity broadcasts, and onDestroy unregisters it. Each broadcast runs
 * CheckNetWorkState, which passes the result to the listener. Clients in the same process reach
 * the instance through MyBinder to set that listener.
 */
package com.talvevia.yjtshare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

//绑定后报告当前网络状态，以及之后的每次变化
public class ReceiveMsgService extends Service {
    private final MyBinder binder = new MyBinder();
    private GetConnectState onGetConnectState;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before a listener is set are computed and dropped.
            CheckNetWorkState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setOnGetConnectState(GetConnectState onGetConnectState) {
        this.onGetConnectState = onGetConnectState;
    }

    /**
     * Public so that a client can ask right after setting its listener instead of waiting for a
     * broadcast.
     */
    public void CheckNetWorkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (onGetConnectState != null) {
            // A null active network counts as disconnected.
            onGetConnectState.GetState(info != null && info.isConnected());
        }
    }

    public interface GetConnectState {
        void GetState(boolean isConnect);
    }

    /**
     * A local binder: clients cast the IBinder they receive to MyBinder and call getService to
     * reach this service object directly.
     */
    public class MyBinder extends Binder {
        public ReceiveMsgService getService() {
            return ReceiveMsgService.this;
        }
    }
}
