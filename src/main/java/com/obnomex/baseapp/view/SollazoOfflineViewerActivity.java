/*
 * Full-screen activity that shows a brochure or publication offline. It hides the action bar,
 * inflates its layout and passes the layout's single web view, with the id from the intent, to the
 * Sollazo service that matches the product type. The intent should carry BROCHURE_ID_TAG and
 * PRODUCT_TYPE_TAG as ints.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.webkit.WebView;

import com.obnomex.baseapp.R;
import com.obnomex.p4p.P4PActivity;

import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;

public class SollazoOfflineViewerActivity extends P4PActivity {

    public static final String BROCHURE_ID_TAG = "brochureIdTag";
    public static final String PRODUCT_TYPE_TAG = "productTypeTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.act_sollazo_offline_viewer);

        // A missing extra gives 0 for either value, and that 0 is passed on unchanged.
        int id = getIntent().getIntExtra(BROCHURE_ID_TAG, 0);
        int productType = getIntent().getIntExtra(PRODUCT_TYPE_TAG, 0);


        // Both known product types render into the same wvOfflineBrochure view; any other type
        // leaves the layout without content.
        switch (WISDefinitions.ProductType.fromInt(productType)) {
            case WISProductTypeBrochure:
                WebView offlineBrochureWebView = findViewById(R.id.wvOfflineBrochure);

                WISBrochureService.getInstance().documentWebView(
                        this, offlineBrochureWebView, id
                );
                break;
            case WISProductTypePublication:
                WebView offlineGridBrochureWebView = findViewById(R.id.wvOfflineBrochure);

                WISPublicationService.getInstance().documentWebView(
                        this, offlineGridBrochureWebView, id
                );
                break;
            default:
                break;
        }
    }
}
