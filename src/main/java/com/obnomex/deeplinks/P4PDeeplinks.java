/*
 * Keeps a shared registry of deep-link handlers, starting with the buy and coupon handlers, and
 * returns the first handler that accepts a URL. setHandler replaces an equal handler, re-sorts the
 * list by prefix length and lets the new handler take over from the one it replaced.
 */
package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * handles deep-links in app
 *
 */
public abstract class P4PDeeplinks {

	private static List<P4PDeeplinkHandler> handlers = new ArrayList<P4PDeeplinkHandler>();
	static {
		handlers.add(new BuyDeeplinkHandler());
		handlers.add(new RedeemCouponDeeplinkHandler());
	}
	
	public static P4PDeeplinkHandler findHandlerForUrl(String url) {
		synchronized (handlers) {
			for (int i = 0;i < handlers.size();i++) {
				P4PDeeplinkHandler tmp = handlers.get(i);
				// Once setHandler has sorted the list, shorter prefixes are checked first; before
				// that, the two initial handlers keep insertion order.
				if (tmp.canHandleUrl(url)) return tmp;
			}
		}
		
		return null;
	}
	
	public static P4PDeeplinkHandler setHandler(P4PDeeplinkHandler handler) {
		P4PDeeplinkHandler removed = null;
		synchronized (handlers) {
			int index = handlers.indexOf(handler);
			// Matching uses the handler's equals, so only an equal registered handler is replaced.
			if (index >= 0) removed = handlers.remove(index);
			
			handlers.add(handler);
			Collections.sort(handlers, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					P4PDeeplinkHandler left = (P4PDeeplinkHandler)lhs;
					P4PDeeplinkHandler right = (P4PDeeplinkHandler)rhs;
					// sorted by preffix length, shortest first
					return (left.getDeeplinkPreffix().length() - right.getDeeplinkPreffix().length());
				}
			});
		}
		
		// Called outside the lock, and only when an existing handler was replaced.
		if (removed != null) handler.suppresses(removed);
		
		return removed;
	}
	
}
