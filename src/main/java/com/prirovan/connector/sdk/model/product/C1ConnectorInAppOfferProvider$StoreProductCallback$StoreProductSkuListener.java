package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;

import java.util.Collections;
import java.util.List;

/**
 * Handles the store answer to a single product query.
 */
class C1ConnectorInAppOfferProvider$StoreProductCallback$StoreProductSkuListener implements SkuDetailsResponseListener {
  final C1ConnectorInAppOfferProvider$StoreProductCallback storeProductCallback;

  C1ConnectorInAppOfferProvider$StoreProductCallback$StoreProductSkuListener(
      C1ConnectorInAppOfferProvider$StoreProductCallback callback) {
    storeProductCallback = callback;
  }

  @Override
  public void onSkuDetailsResponse(BillingResult billingResult,
      final List<SkuDetails> skuDetailsList) {
    int responseCode = billingResult.getResponseCode();
    C1Logger.info("queried single SkuDetails from store with response: " + responseCode);
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      // Only the first entry is used. A null or empty list gives a null product.
      SkuDetails skuDetails = skuDetailsList != null && skuDetailsList.size() >= 1 ? skuDetailsList.get(0) : null;
      C1ConnectorRefreshStoreProductResponse response = new C1ConnectorRefreshStoreProductResponse();
      response.setProduct(skuDetails);
      if (skuDetails != null) {
        // A partial merge updates or appends just this offer and keeps every other offer.
        storeProductCallback.provider.mergeSkuDetails(Collections.singletonList(skuDetails), false);
      }
      // An OK response with no product is still reported as success, with a null product.
      storeProductCallback.callback.onSuccess(ApiResponseStatus.OK, response);
    } else {
      storeProductCallback.provider.reportBillingError(storeProductCallback.callback, responseCode);
    }
  }
}
