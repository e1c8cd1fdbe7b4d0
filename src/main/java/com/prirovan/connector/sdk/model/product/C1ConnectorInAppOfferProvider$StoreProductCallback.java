package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Collections;

/**
 * Once billing is ready, fetches subscription details for a single product id and reports them to
 * the caller.
 */
class C1ConnectorInAppOfferProvider$StoreProductCallback implements C1ConnectorInAppOfferProvider.BillingReadyCallback {
  final C1ConnectorInAppOfferProvider provider;

  final String productId;

  final WebServiceCallback callback;

  C1ConnectorInAppOfferProvider$StoreProductCallback(C1ConnectorInAppOfferProvider provider,
      String productId, WebServiceCallback callback) {
    this.provider = provider;
    this.productId = productId;
    this.callback = callback;
  }

  @Override
  public void onBillingReady() {
    // The product is queried as a subscription.
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList((Collections.singletonList(productId))).setType(BillingClient.SkuType.SUBS);

    provider.billingClient.querySkuDetailsAsync(params.build(), (new C1ConnectorInAppOfferProvider$StoreProductCallback$StoreProductSkuListener(this)));
  }

  @Override
  public void onBillingError(@BillingClient.BillingResponseCode int responseCode) {
    provider.reportBillingError(callback, responseCode);
  }
}
