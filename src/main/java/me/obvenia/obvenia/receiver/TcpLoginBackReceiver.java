/*
 * Behaves the same as HeartBeatTimeOutReceiver: any broadcast, whatever the intent, is logged
 * under pw_tcp and starts a connect on the shared TcpConnectionManager.
 */
package me.obvenia.obvenia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.obvenia.obvenia.tcp.TcpConnectionManager;
import me.obvenia.obvenia.util.Logger;

public class TcpLoginBackReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("pw_tcp", "user operation tcp connect");
        TcpConnectionManager.getInstance().connect();
    }
}
