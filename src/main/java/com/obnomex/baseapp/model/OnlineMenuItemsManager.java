/*
 * Fetches the online menu on a background thread and keeps the latest parsed items for callers.
 * refreshOnlineItems starts a thread unless refreshThread is set. fetchOnlineItems reads the menu
 * URL from the main JSON parameter onlineResorts, downloads it, parses it with the shared parser,
 * copies the result under the lock and posts EV_ONLINE_ITEM_LOADED. refreshThread is cleared on
 * success and on any exception, which allows refreshing again.
 */
package com.obnomex.baseapp.model;

import com.obnomex.baseapp.events.EventOnlineItemsLoaded;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull online menu items from server. Each item will have title, url, iconTag.
 */
public enum OnlineMenuItemsManager {
    INSTANCE;
    public static final String TAG = OnlineMenuItemsManager.class.getSimpleName();
    public static final String EV_ONLINE_ITEM_LOADED = "evOnlineItemLoaded";
    public static final String ICON_TAG_T_PLUS = "tplus";

    private Thread refreshThread;

    private final Object lock = new Object();
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchOnlineItems();
        }
    };

    private OnlineMenuItemsParser parser = new OnlineMenuItemsParser();

    private List<OnlineMenuItem> onlineItems = new ArrayList<>();

    public List<OnlineMenuItem> getOnlineItems() {
        synchronized (lock) {
            // Returns a copy taken under the lock, so callers never hold the list that a refresh
            // replaces.
            return new ArrayList<>(onlineItems);
        }
    }

    public void refreshOnlineItems() {
        if (refreshThread != null) {
            return;
        }
        try {
            refreshThread = new Thread(refreshRunnable);
            refreshThread.start();
        } catch (Exception e) {
        }
    }

    private void fetchOnlineItems() {
        try {
            String url = "";
            try {
                url = App.get().getState().getMainJSON()
                        .getParameter("onlineResorts");
            } catch (Exception e) {
            }

            if (url == null || url.isEmpty()) {
                url = "";
            }
            String jsonS = HttpHelper.RequestGet(url).getContent();
            parser.parse(jsonS);
            synchronized (lock) {
                // Copied because the parser reuses its result list and clears it on the next
                // parse. If parsing throws, the previous items stay and no event is posted.
                onlineItems = new ArrayList<>(parser.getLastResult());
            }
            // Cleared before posting, so a handler of the event may start another refresh.
            refreshThread = null;
            EV.post(EV_ONLINE_ITEM_LOADED, new EventOnlineItemsLoaded(getOnlineItems()));
        } catch (Exception e) {
            refreshThread = null;
        }
    }
}
