package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.pdf.PdfReaderActivity;

/**
 * A pager page showing one or two raw PDF pages in a PdfView. The view sits in a frame, over
 * which the crossword input is laid.
 */
public class PdfViewPageFragment extends PageFragment {

    protected PdfView mPdfView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mPdfView = new PdfView(inflater.getContext());
        root.addView(mPdfView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        PdfReaderActivity reader = PdfReaderActivity.get();
        PdfViewPage page = reader == null ? null : reader.getViewPage(getPageFragmentIdx());
        if (page != null && !page.isCustomPage()) {
            PdfRawPage[] pages = new PdfRawPage[page.getRawPageIdx().length];
            for (int i = 0; i < pages.length; i++) {
                pages[i] = reader.getAllPdfRawPages()[page.getRawPageIdx()[i]];
            }
            mPdfView.setPages(pages);
        }
        return root;
    }

    /** A page that leaves the screen is shown unzoomed when it comes back. */
    @Override
    public void onPause() {
        super.onPause();
        if (mPdfView != null) {
            mPdfView.leavePage();
        }
    }

    public PdfView getPdfView() {
        return mPdfView;
    }
}
