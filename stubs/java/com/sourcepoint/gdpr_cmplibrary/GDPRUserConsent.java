// Stand-in for Sourcepoint's GDPR consent library: com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent.
package com.sourcepoint.gdpr_cmplibrary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's choice: the ids of the accepted vendors. The stand-in has no vendor list of its own,
 * so after "Accept all" the accepted vendors are every vendor id the app asks about: contains()
 * answers true and keeps the id. After "Reject all" the list is empty.
 */
public class GDPRUserConsent {
    public final ArrayList<String> acceptedVendors;
    final boolean acceptedAll;

    GDPRUserConsent(boolean acceptedAll) {
        this.acceptedAll = acceptedAll;
        this.acceptedVendors = acceptedAll ? new AllVendors() : new ArrayList<>();
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        synchronized (acceptedVendors) {
            json.put("acceptedVendors", new JSONArray(acceptedVendors));
        }
        return json;
    }

    /** Every vendor accepted: each id asked about is kept and answered as accepted. */
    private static final class AllVendors extends ArrayList<String> {
        @Override
        public boolean contains(Object vendorId) {
            if (!(vendorId instanceof String)) {
                return false;
            }
            synchronized (this) {
                if (!super.contains(vendorId)) {
                    add((String) vendorId);
                }
            }
            return true;
        }
    }
}
