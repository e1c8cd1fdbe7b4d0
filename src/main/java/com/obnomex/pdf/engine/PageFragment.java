package com.obnomex.pdf.engine;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A page of the reader's pager. Its position comes in the arguments ("pageFragmentIdx"). Custom
 * pages (ads) are subclasses; PdfViewPageFragment shows PDF pages.
 */
public class PageFragment extends Fragment {

    public static final String ARG_PAGE_FRAGMENT_IDX = "pageFragmentIdx";

    public static <T extends PageFragment> T newInstance(T fragment, int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_FRAGMENT_IDX, position);
        fragment.setArguments(args);
        return fragment;
    }

    public int getPageFragmentIdx() {
        return getArguments() == null ? -1 : getArguments().getInt(ARG_PAGE_FRAGMENT_IDX, -1);
    }
}
