package com.obnomex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands actions from every process of the app to the callbacks of this process, as a broadcast
 * limited to the app's package.
 */
class MultiProcessComm extends BroadcastReceiver {

    interface Callback {
        boolean processAction(String what, String data);
    }

    protected static final String EXTRA_WHAT = "what";
    protected static final String EXTRA_DATA = "data";

    final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    protected final Context mContext;
    protected final String mAction;

    MultiProcessComm(Context context) {
        mContext = context.getApplicationContext();
        mAction = mContext.getPackageName() + ".P4PLifeTracker.ACTION";
        IntentFilter filter = new IntentFilter(mAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(this, filter);
    }

    void sendAction(String what, String data) {
        Intent intent = new Intent(mAction);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_WHAT, what);
        intent.putExtra(EXTRA_DATA, data);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String what = intent.getStringExtra(EXTRA_WHAT);
        String data = intent.getStringExtra(EXTRA_DATA);
        for (Callback callback : callbacks) {
            if (callback.processAction(what, data))
                return;
        }
    }
}
