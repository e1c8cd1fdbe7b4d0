package de.sollazo.weekliwebwidgets.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;

/**
 * The document viewer that a widget opens (WISProductServices.startWebDocumentActivity): loads the
 * viewer page at brochureUrlTag with the document bridge, or shows the offline message.
 */
public class WISWebDocumentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wis_web_document);

        Intent intent = getIntent();
        WISWebDocumentBrowser.getInstance()
                .activity(this)
                .webView(findViewById(R.id.wvWisDocument))
                .url(intent.getStringExtra("brochureUrlTag"))
                .documentBrowserConf((WISDocumentBrowserConf) intent.getSerializableExtra("documentBrowserConf"))
                .catchOffline(true)
                .start();
    }
}
