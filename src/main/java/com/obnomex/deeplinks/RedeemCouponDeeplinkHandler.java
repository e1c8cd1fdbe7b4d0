package com.obnomex.deeplinks;

import android.content.Context;
import android.net.Uri;

import com.obnomex.p4p.App;

import java.util.List;

/**
 * keeps a coupon code for redemption
 *
 * obnomex://engine/redeem/[code]
 *
 * The code is stored as the reader's redeem code, which the app redeems with the publisher's
 * server.
 */
public class RedeemCouponDeeplinkHandler extends P4PDeeplinkHandler {

	public static final String PREFS = "EREADER_PREFS";
	public static final String PREF_REDEEM_CODE = "pref_redeem_code";

	public RedeemCouponDeeplinkHandler() {
		super("obnomex://engine/redeem/");
	}

	@Override
	public boolean handleUrl(String url) {
		// obnomex://engine/redeem/CODE: host "engine", path segments "redeem" and the code
		List<String> segments = Uri.parse(url).getPathSegments();
		String code = segments.size() > 1 ? segments.get(1).trim() : "";
		if (code.isEmpty() || App.get() == null) {
			return false;
		}
		App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_REDEEM_CODE, code).apply();
		return true;
	}
}
