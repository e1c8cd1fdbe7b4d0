package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;

/**
 * Once billing is ready, fetches subscription details for every offer identifier in the web
 * service response.
 */
class C1ConnectorInAppOfferProvider$OfferSyncCallback implements C1ConnectorInAppOfferProvider.BillingReadyCallback {
  final C1ConnectorInAppOfferProvider provider;

  final C1ConnectorGetInAppOffersResponse response;

  final C1ConnectorProductSyncTrigger trigger;

  C1ConnectorInAppOfferProvider$OfferSyncCallback(C1ConnectorInAppOfferProvider provider,
      C1ConnectorGetInAppOffersResponse response, C1ConnectorProductSyncTrigger trigger) {
    this.provider = provider;
    this.response = response;
    this.trigger = trigger;
  }

  @Override
  public void onBillingReady() {
    // All identifiers are queried as subscriptions.
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList((provider.getOfferIdentifiers(response))).setType(BillingClient.SkuType.SUBS);

    // Called only when the client is ready, so billingClient is set here.
    provider.billingClient.querySkuDetailsAsync(params.build(), (new C1ConnectorInAppOfferProvider$OfferSyncCallback$SkuDetailsSyncListener(this)));
  }

  @Override
  public void onBillingError(@BillingClient.BillingResponseCode int responseCode) {
    if (provider.refreshListener != null) {
      provider.reportBillingError(provider.refreshListener, responseCode);
    }
  }
}
