package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text search over the raw pages of an issue: every place the term stands (case does not count),
 * page by page, and the one selected, which its page draws highlighted.
 */
public class PdfTextSearchController {

    protected final PdfRawPage[] mRawPages;
    protected String mTerm;
    protected final List<PdfTextSearchResult> mResults = new ArrayList<PdfTextSearchResult>();
    protected int mSelectedIdx = -1;

    public PdfTextSearchController(PdfRawPage[] rawPages) {
        mRawPages = rawPages;
    }

    /**
     * Runs on the calling thread (extraction of a page's text is slow the first time) and selects
     * the first hit. A blank term clears the results.
     */
    public synchronized List<PdfTextSearchResult> search(String term) {
        mResults.clear();
        mSelectedIdx = -1;
        mTerm = term == null ? "" : term.trim();
        if (mTerm.isEmpty()) {
            return new ArrayList<PdfTextSearchResult>(mResults);
        }
        String needle = mTerm.toLowerCase(Locale.GERMAN);
        for (PdfRawPage page : mRawPages) {
            PdfLib lib = page.getPdfLib();
            if (lib == null) {
                continue;
            }
            String text = lib.getPageText(page.getIdx());
            List<PdfTextRect> rects = lib.getPageTextRects(page.getIdx());
            if (text == null) {
                continue;
            }
            String hay = text.toLowerCase(Locale.GERMAN);
            for (int at = hay.indexOf(needle); at >= 0; at = hay.indexOf(needle, at + needle.length())) {
                mResults.add(new PdfTextSearchResult(page, at, at + needle.length(), rects));
            }
        }
        if (!mResults.isEmpty()) {
            mSelectedIdx = 0;
        }
        return new ArrayList<PdfTextSearchResult>(mResults);
    }


    public synchronized PdfTextSearchResult getSelectedResult() {
        return mSelectedIdx < 0 ? null : mResults.get(mSelectedIdx);
    }

    public synchronized PdfTextSearchResult selectResult(int idx) {
        if (idx < 0 || idx >= mResults.size()) {
            return null;
        }
        mSelectedIdx = idx;
        return mResults.get(idx);
    }

}
