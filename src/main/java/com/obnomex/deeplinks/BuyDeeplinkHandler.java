/*
 * Handles a buy deep link in two asynchronous steps. handleUrl parses the group id and product id
 * after the prefix, looks up the group, product and matching document (or the group's latest), and
 * asks PayLib for the product's SKU data. payLibItemDataLoaded then starts a purchase for the
 * first SKU, and payLibPurchaseResult finalizes a successful purchase and shows a success dialog.
 * The fields carry the looked-up objects from handleUrl to these later callbacks.
 */
package com.obnomex.deeplinks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.Parse;

import java.util.List;

/**
 * buy a product or do an IAP for the given segment
 * 
 * obnomex://engine/buy/[gid]/[pid]
 * 
 * gid requires a valid group_id
 * pid requires a valid product_id within the group
 */
public class BuyDeeplinkHandler extends P4PDeeplinkHandler implements PayLib.PayLibItemDataListener, PayLib.PayLibPurchaseListener {

	protected int mGroupId;
	protected String mProductId;

	protected PdfGroup mPdfGroup;
	protected AboProduct mAboProduct;
	protected PdfDocument mPdfDocument;
	protected SkuItem mSkuItem;
	
	public BuyDeeplinkHandler() {
		super("obnomex://engine/buy/");
	}

	@Override
	public boolean handleUrl(String url) {
		try {
			url = url.substring(mDeeplinkPreffix.length());
			
			String[] peaces = url.split("/");
			mGroupId = Parse.integer(peaces[0], 0);
			// A link without a second segment throws here, and an unknown group throws on the next
			// lines; the catch turns both into a false return.
			mProductId = peaces[1];
			
			mPdfGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
			mAboProduct = mPdfGroup.getProductById(mProductId);
			mPdfDocument = mPdfGroup.getDocumentForProduct(mAboProduct);
			// Falls back to the group's latest document when none is tied to the product.
			if (mPdfDocument == null) mPdfDocument = mPdfGroup.getLatestDoc();
			
			// retrieve data from paylib
			PayLib.get().loadItemData(this, AboProduct.getSkus(mAboProduct), Settings.get().getLocaleForCountryCode());
			
			// True means only that the lookup succeeded and item loading started; the purchase
			// itself happens in the callbacks.
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void payLibItemDataLoaded(List<SkuItem> items) {
		try {
			// With no items, no purchase is started and nothing is reported.
			if (items == null || items.size() <= 0) return;
			
			// only the first item is used
			mSkuItem = items.get(0);
			PurchaseTag purchaseTag = new PurchaseTag(mAboProduct, mPdfDocument, mSkuItem);
			
			App.get().purchaseWithPayLib(App.get().getCurrActivity(), this, mAboProduct, mSkuItem, purchaseTag);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void payLibPurchaseResult(String purchaseListenerRequestId, SkuItem item, boolean success, Object tag) {
		// Failed purchases are ignored; on success the tag is cast to PurchaseTag, matching what
		// payLibItemDataLoaded passes to purchaseWithPayLib.
		if (success) {
			// purchase
			try {
				// finalize purchase
				PurchaseTag purchaseTag = (PurchaseTag)tag;
				App.get().finalizePurchaseSuccess(purchaseTag, item.getTransactionId(), false);
				App.get().getCurrActivity().showMsgOkDialog(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle, R.string.buyProductDeeplinkPurchaseSuccessMsgText, 0, null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
