package com.obnomex.pdf.engine;

/**
 * One page of the reader's pager: one raw PDF page, two of them side by side, or a custom page
 * (an ad) that shows no PDF page. Custom pages carry the logical index {-1000, n} and the raw
 * index {-1}.
 */
public class PdfViewPage {

    public static final int CUSTOM_PAGE_LOGICAL_IDX = -1000;

    protected int mPosition;
    protected final int[] mRawPageIdx;
    protected final int[] mLogicalPageIdx;
    protected final int[] mLogicalPageNo;
    protected final Object mCustomPageData;
    protected final boolean mIsCustomPage;

    /** A page showing the given raw pages, left to right. */
    public PdfViewPage(int position, PdfRawPage... rawPages) {
        mPosition = position;
        mRawPageIdx = new int[rawPages.length];
        int n = 0;
        for (PdfRawPage p : rawPages) {
            n += p.getLogicalPageIdx().length;
        }
        mLogicalPageIdx = new int[n];
        mLogicalPageNo = new int[n];
        n = 0;
        for (int i = 0; i < rawPages.length; i++) {
            mRawPageIdx[i] = rawPages[i].getIdx();
            for (int j = 0; j < rawPages[i].getLogicalPageIdx().length; j++, n++) {
                mLogicalPageIdx[n] = rawPages[i].getLogicalPageIdx()[j];
                mLogicalPageNo[n] = rawPages[i].getLogicalPageNumber()[j];
            }
        }
        mCustomPageData = null;
        mIsCustomPage = false;
    }

    /** A custom page; n is its number among the custom pages, customData what shows it. */
    public PdfViewPage(int position, int[] logicalIdx, Object customData) {
        mPosition = position;
        mRawPageIdx = new int[] { -1 };
        mLogicalPageIdx = new int[logicalIdx.length + 1];
        mLogicalPageIdx[0] = CUSTOM_PAGE_LOGICAL_IDX;
        System.arraycopy(logicalIdx, 0, mLogicalPageIdx, 1, logicalIdx.length);
        mLogicalPageNo = new int[0];
        mCustomPageData = customData;
        mIsCustomPage = true;
    }

    public int[] getRawPageIdx() {
        return mRawPageIdx;
    }

    public int[] getLogicalPageIdx() {
        return mLogicalPageIdx;
    }

    public int[] getLogicalPageNo() {
        return mLogicalPageNo;
    }

    public Object getCustomPageData() {
        return mCustomPageData;
    }

    public boolean isCustomPage() {
        return mIsCustomPage;
    }
}
