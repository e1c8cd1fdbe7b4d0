package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the store answer to the full offer query.
 */
class C1ConnectorInAppOfferProvider$OfferSyncCallback$SkuDetailsSyncListener implements SkuDetailsResponseListener {
  final C1ConnectorInAppOfferProvider$OfferSyncCallback offerSyncCallback;

  C1ConnectorInAppOfferProvider$OfferSyncCallback$SkuDetailsSyncListener(
      C1ConnectorInAppOfferProvider$OfferSyncCallback callback) {
    offerSyncCallback = callback;
  }

  @Override
  public void onSkuDetailsResponse(BillingResult billingResult,
      final List<SkuDetails> skuDetailsList) {
    int responseCode = billingResult.getResponseCode();
    C1Logger.info("queried SkuDetails from store with response: " + responseCode);
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      // A null list counts as empty. Since the merge is marked complete, an empty store answer
      // clears the stored offers.
      List<SkuDetails> details = skuDetailsList != null ? skuDetailsList : (new ArrayList<SkuDetails>());
      offerSyncCallback.provider.mergeSkuDetails(details, true);
      if (offerSyncCallback.provider.refreshListener != null) {
        // The response given to the listener carries the store details, not the offers sent by the
        // web service.
        offerSyncCallback.response.overwriteOffers(details);
        offerSyncCallback.provider.refreshListener.onSuccess(ApiResponseStatus.OK, (new C1ConnectorRefreshedInAppOffers(offerSyncCallback.response, offerSyncCallback.trigger, false)));
      }
    } else if (offerSyncCallback.provider.refreshListener != null) {
      // Billing errors reach only the refresh listener; the in-memory and cached offers stay as
      // they were.
      offerSyncCallback.provider.reportBillingError(offerSyncCallback.provider.refreshListener, responseCode);
    }
  }
}
