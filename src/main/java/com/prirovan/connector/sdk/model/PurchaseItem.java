package com.prirovan.connector.sdk.model;

/**
 * A product offered for purchase, as the deprecated PurchaseController.queryAvailablePurchaseItems
 * once listed them; store products are now read as SkuDetails.
 */
@Deprecated
public class PurchaseItem {
}
