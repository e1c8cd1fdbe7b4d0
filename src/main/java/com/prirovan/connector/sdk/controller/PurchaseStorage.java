/*
 * Persists purchase bookkeeping in one private SharedPreferences file. It stores JSON sets of
 * PurchaseIdentity under the assigned and registered keys, a JSON map of SKU to developer payload,
 * and the user id each set belongs to. loadAssignedPurchases and loadRegisteredPurchases compare
 * the stored id with the caller's; on a mismatch they wipe the set and record the new id. Every
 * write uses commit, so the data is on disk when the method returns.
 */
package com.prirovan.connector.sdk.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PurchaseStorage
{
    /**
     * A single file named by PURCHASE_PREFERENCES holds every key this class reads or writes.
     */
    private final SharedPreferences preferences;

    PurchaseStorage(Context context)
    {
        preferences = context.getSharedPreferences(PurchaseController.PURCHASE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * commit is synchronous, so the id is gone from disk before the method returns; the annotation
     * silences lint's preference for apply.
     */
    @SuppressLint("ApplySharedPref")
    void clearUserId()
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID);

        editor.commit();
    }

    String getUserId()
    {
        return preferences.getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "");
    }

    Set<PurchaseIdentity> loadRegisteredPurchases(String extUserId)
    {
        Set<PurchaseIdentity> registeredPurchases;

        // For example, with "a" stored and "b" passed, the registered set is emptied, "b" is
        // recorded and an empty set is returned; the next call with "b" reads the saved set. A
        // null extUserId never equals the stored string, so it always resets.
        if( ! preferences
                .getString(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, "")
                .equals(extUserId)
                )
        {
            // user has changed
            registeredPurchases = new HashSet<>();

            // clean up any cached registered purchases
            writePurchaseSet(PurchaseController.REGISTERED_PURCHASES, registeredPurchases);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(PurchaseController.PURCHASE_REGISTRATION_TRACKING_ID, extUserId);

            editor.commit();
        }
        else
        {
            registeredPurchases = readPurchaseSet(PurchaseController.REGISTERED_PURCHASES);
        }

        return registeredPurchases;
    }

    Set<PurchaseIdentity> readPurchaseSet(String key)
    {
        // Falls back to a new empty set when the key is missing or its JSON cannot be parsed.
        return readJson(key, purchaseSetAdapter(), new HashSet<PurchaseIdentity>());
    }

    private JsonAdapter<Set<PurchaseIdentity>> purchaseSetAdapter()
    {
        // Builds a new Moshi instance and adapter on each call; nothing is cached.
        return new Moshi.Builder()
                .build()
                .adapter(Types.newParameterizedType(Set.class, PurchaseIdentity.class));
    }

    String getDeveloperPayload(String productId)
    {
        // Returns null when no payload is stored for productId.
        return readJson("purchase_developer_payloads", payloadMapAdapter(), new HashMap<String, String>())
                .get(productId);
    }

    Set<PurchaseIdentity> loadAssignedPurchases(String extUserId)
    {
        Set<PurchaseIdentity> assignedPurchases;

        // This works like loadRegisteredPurchases but uses the assignment user id. That id is the
        // one clearUserId removes, so after a clear the next load with an id resets the set.
        if( ! preferences
                .getString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, "")
                .equals(extUserId)
                )
        {
            // user has changed
            assignedPurchases = new HashSet<>();

            // clean up any cached assigned purchases
            writePurchaseSet(PurchaseController.ASSIGNED_PURCHASES, assignedPurchases);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(PurchaseController.PURCHASE_ASSIGNMENT_USER_ID, extUserId);

            editor.commit();
        }
        else
        {
            assignedPurchases = readPurchaseSet(PurchaseController.ASSIGNED_PURCHASES);
        }
        return assignedPurchases;
    }

    private JsonAdapter<Map<String, String>> payloadMapAdapter()
    {
        Moshi moshi = new Moshi.Builder().build();
        return moshi.adapter(Types.newParameterizedType(Map.class, String.class, String.class));
    }

    void saveDeveloperPayload(String skuItem, String developerPayload)
    {
        String key = "purchase_developer_payloads";
        Map<String, String> payloads = readJson(key, payloadMapAdapter(), new HashMap<String, String>());
        // A null payload deletes the SKU's entry, so a later purchase of that SKU cannot pick up
        // an older payload.
        if (developerPayload == null)
        {
            payloads.remove(skuItem);
        }
        else
        {
            payloads.put(skuItem, developerPayload);
        }
        // The whole map is serialized and written back under the same key, replacing the previous
        // JSON.
        String json = payloadMapAdapter().toJson(payloads);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, json);
        editor.commit();
    }

    private <T> T readJson(String key, JsonAdapter<T> adapter, T defaultValue)
    {
        String json = preferences.getString(key, "");
        if(TextUtils.isEmpty(json))
        {
            return defaultValue;
        }

        try
        {
            // A parse failure raises IOException, which is logged to the stack trace and turned
            // into the default value.
            return adapter.fromJson(json);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return defaultValue;
        }
    }

    void writePurchaseSet(String key, Set<PurchaseIdentity> items)
    {
        // Overwrites the key with the full set; there is no merge with the stored contents.
        String json = purchaseSetAdapter().toJson(items);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, json);
        editor.commit();
    }
}
