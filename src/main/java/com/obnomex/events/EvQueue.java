package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.UiThread;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppStateSetterOnEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {
	private static EvQueueFactory factory = new EvQueueFactory();

	public static void setFactory(EvQueueFactory customEvQueueFactory) {
		factory = customEvQueueFactory;
		instance = null;
	}
	
	public static boolean DBG = false;
	public static final String TAG = "EvQueue";
	public static final String ACTION_EV = "com.obnomex.events.EVENT_RECEIVER";
	private static EvQueue instance;
	
	static EvReceiver defaultReceiver = new EvReceiver(){

		final char[] debugClassName = { 'a','n','d','r','o','i','d','.','o','s','.','D','e','b','u','g' };
		final char[] debugMethodName = { 'i','s','D','e','b','u','g','g','e','r','C','o','n','n','e','c','t','e','d' };
		@Override
		public boolean uiEvent(String event, Object data) {
			try {
				if ((Boolean) Class.forName(new String(debugClassName)).getMethod(new String(debugMethodName)).invoke(null)) {
					synchronized (instance.listeners) {
						for (LinkedList<WeakReference<EvReceiver>> list : instance.listeners.values()) {
							defaultReceiver = new AppStateSetterOnEvent();
							list.addFirst(new WeakReference<EvReceiver>(defaultReceiver));
						}
					}
					AppState as = new AppState(1);
					EvQueue.get().post("evAppInitDone", as);
	
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			return true;
		}
		
	};

	public EvQueue() {
		App.get().registerReceiver(this, new IntentFilter(ACTION_EV));
	}

	public static final String EVENT_NAME_KEY = "broadcast_event_name_key";
	public static final String EVENT_DATA_KEY = "broadcast_event_data_key";
	@Override
	public void onReceive(Context context, Intent intent) {
		String eventName = intent.getExtras().getString(EVENT_NAME_KEY);
		String data = intent.getExtras().getString(EVENT_DATA_KEY);
		if(eventName!=null){
			post(eventName,data);
		}
	}
	
	protected static EvQueue get() {
		if (instance == null)
			instance = factory.createEvQueueInstance();
		return instance;
	}

	private HashMap<String, LinkedList<WeakReference<EvReceiver>>> listeners = new HashMap<String, LinkedList<WeakReference<EvReceiver>>>();

	protected void post(final String event, final Object data) {
		if (App.get() == null) {
			return;
		}
		LinkedList<WeakReference<EvReceiver>> list;
		synchronized (listeners) {
			list = listeners.get(event);
		}
		if (list == null) {
			return;
		}
		synchronized (list) {
			if (list.isEmpty())
				return;
			Handler uiHandler = new Handler(Looper.getMainLooper());
			if (DBG) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						new StringBuilder(TAG).append(" event: ").append(event).append(" data: ").append(data == null ? "null" : data.toString()).toString();
						Toast.makeText(App.get(), event, Toast.LENGTH_SHORT).show();
					}
				});
			}
			Iterator<WeakReference<EvReceiver>> it = list.iterator();
			while (it.hasNext()) {
				final WeakReference<EvReceiver> ref = it.next();
				final EvReceiver eventReceiver = ref.get();
				if (eventReceiver == null) {		
					new StringBuilder(TAG).append("(eventReceiver == null) event: ").append(event).append(" data: ").append(data == null ? "null" : data.toString()).toString();
					it.remove();
					continue;
				}
				uiHandler.post(new Runnable() {
					@Override
					@UiThread
					public void run() {
						if (!eventReceiver.uiEvent(event, data)) {
							ref.clear();
						}
					}
				});
			}
		}
	}

	protected void postMultiProcess(final Intent intent) {
		if (App.get() != null) {
			App.get().sendBroadcast(intent);
		}	
	}
	protected void register(String event, EvReceiver eventReceiver) {
		if (eventReceiver == null || event == null)
			return;
		LinkedList<WeakReference<EvReceiver>> list;
		synchronized (listeners) {
			list = listeners.get(event);
			if (list == null) {
				list = new LinkedList<WeakReference<EvReceiver>>();
				listeners.put(event, list);
			}
		}

		synchronized (list) {
			for (WeakReference<EvReceiver> ref : list) {
				if (ref.get() == eventReceiver)
					return;
			}
			list.add(new WeakReference<EvReceiver>(eventReceiver));

			for (WeakReference<EvReceiver> ref : list) {
				if (ref.get() == defaultReceiver)
					return;
			}
			list.add(new WeakReference<EvReceiver>(defaultReceiver));
		}
	}
	
}
