package com.obnomex.pdf;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

/**
 * The layer over the reader's pages: a bottom bar with the page number, the table of contents
 * button (the issue's index) and the close button, and a grid of page thumbs (shown from the bottom bar) to jump to a
 * page. The thumbs mark the current page and pages with a bookmark.
 */
public class PdfOverlayController implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected View mOverlayView;
    protected View mOverlayThumbsLayout;
    protected View mOverlayThumbsList;
    protected View mOverlayBottomBar;
    protected View mOverlayThumbsCloseBtn;
    protected View mOverlayCloseBtn;
    protected View mOverlayTocBtn;
    protected TextView mOverlayPageLabel;
    protected ThumbsAdapter mThumbsAdapter;

    /** Builds the overlay's view, which the reader puts over the pages. */
    protected View init() {
        PdfReaderActivity activity = getPdfActivity();
        mOverlayView = LayoutInflater.from(activity).inflate(R.layout.pdf_reader_overlay, null, false);
        mOverlayThumbsLayout = mOverlayView.findViewById(R.id.pdfOverlayThumbLayout);
        mOverlayThumbsLayout.setVisibility(View.INVISIBLE);
        mOverlayThumbsList = mOverlayView.findViewById(R.id.pdfOverlayThumbsList);
        mThumbsAdapter = new ThumbsAdapter();
        ((GridView) mOverlayThumbsList).setAdapter(mThumbsAdapter);
        ((GridView) mOverlayThumbsList).setOnItemClickListener(this);
        mOverlayBottomBar = mOverlayView.findViewById(R.id.pdfOverlayBottomBarLayout);
        mOverlayBottomBar.setOnClickListener(this);
        mOverlayThumbsCloseBtn = mOverlayView.findViewById(R.id.pdfOverlayThumbsCloseBtn);
        mOverlayThumbsCloseBtn.setOnClickListener(this);
        mOverlayCloseBtn = mOverlayView.findViewById(R.id.pdfOverlayCloseBtn);
        mOverlayCloseBtn.setOnClickListener(this);
        mOverlayTocBtn = mOverlayView.findViewById(R.id.pdfTableOfContentButton);
        mOverlayTocBtn.setOnClickListener(this);
        mOverlayPageLabel = mOverlayView.findViewById(R.id.pdfOverlayPageLabel);
        return mOverlayView;
    }

    @Override
    public void onClick(View v) {
        if (v == mOverlayBottomBar) {
            mOverlayThumbsList.setVisibility(View.VISIBLE);
            mOverlayThumbsLayout.setVisibility(View.VISIBLE);
        } else if (v == mOverlayThumbsCloseBtn) {
            mOverlayThumbsLayout.setVisibility(View.INVISIBLE);
        } else if (v == mOverlayCloseBtn) {
            getPdfActivity().layoutCloseReader(v);
        } else if (v == mOverlayTocBtn && PdfReader.get() != null && PdfReader.get().getPdfIndexActivityClass() != null) {
            getPdfActivity().startActivity(new Intent(getPdfActivity(), PdfReader.get().getPdfIndexActivityClass()));
        }
    }

    /** A thumb was tapped: its page is shown and the thumbs are closed. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PdfRawPage page = getPdfActivity().getAllPdfRawPages()[position];
        getPdfActivity().selectLogicalPageIdx(page.getLogicalPageIdx(), false);
        mOverlayThumbsLayout.setVisibility(View.INVISIBLE);
    }

    protected void onPdfLoaded() {
        mThumbsAdapter.notifyDataSetChanged();
        onPageSelected();
    }

    protected void onPageSelected() {
        int[] numbers = getPdfActivity().mCurrLogicalPagesNo;
        PdfRawPage[] pages = getPdfActivity().getAllPdfRawPages();
        if (numbers.length > 0 && pages != null) {
            int last = pages[pages.length - 1].getLogicalPageNumber()[pages[pages.length - 1].getLogicalPageNumber().length - 1];
            mOverlayPageLabel.setText(mOverlayPageLabel.getResources().getString(R.string.pdfOverlayPageLabel,
                    formatThumbPageIdxText(numbers), last));
        }
        mThumbsAdapter.notifyDataSetChanged();
    }

    protected PageThumbItemViewHolder createPageThumbItemViewHolder(View v) {
        return new PageThumbItemViewHolder(v);
    }

    public PdfReaderActivity getPdfActivity() {
        return PdfReaderActivity.get();
    }

    /** "3" for one page, "4-5" for a spread. */
    public CharSequence formatThumbPageIdxText(int[] logicalPageNumbers) {
        if (logicalPageNumbers == null || logicalPageNumbers.length == 0) {
            return "";
        }
        if (logicalPageNumbers.length == 1) {
            return Integer.toString(logicalPageNumbers[0]);
        }
        return logicalPageNumbers[0] + "-" + logicalPageNumbers[logicalPageNumbers.length - 1];
    }

    public boolean isCurrentPage(PdfRawPage page) {
        for (int idx : getPdfActivity().getCurrRawPageIdx()) {
            if (idx == page.getIdx()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the issue has a page bookmark on one of the page's logical pages. Bookmarks count
     * their page from 1 (the article's page), the logical page indexes from 0.
     */
    public boolean hasBookmark(PdfRawPage page) {
        BookmarksManager bm = BookmarksManager.get();
        DocBookmarks docBookmarks = bm == null ? null : bm.getDocBookmarks(getPdfActivity().getPdfIssueId());
        if (docBookmarks == null) {
            return false;
        }
        for (Bookmark b : docBookmarks.getBookmarks()) {
            for (int idx : page.getLogicalPageIdx()) {
                if (b.getPageIdx() - 1 == idx) {
                    return true;
                }
            }
        }
        return false;
    }

    protected class ThumbsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            PdfRawPage[] pages = getPdfActivity() == null ? null : getPdfActivity().getAllPdfRawPages();
            return pages == null ? 0 : pages.length;
        }

        @Override
        public Object getItem(int position) {
            return getPdfActivity().getAllPdfRawPages()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_thumb_item, parent, false);
                convertView.setTag(createPageThumbItemViewHolder(convertView));
            }
            ((PageThumbItemViewHolder) convertView.getTag()).setup(getPdfActivity().getAllPdfRawPages()[position], position);
            return convertView;
        }
    }

    /**
     * One thumb of the grid. It asks the tile manager for the page's thumb and shows it when it
     * arrives.
     */
    public class PageThumbItemViewHolder implements PdfTileListener {
        protected PdfRawPage mPage;
        protected View mBookmark;
        protected View mBg;
        protected TextView mPageNoText;
        protected ImageView mSinglePageThumbImage;
        protected ImageView mDoublePageThumbImage;
        protected View mItemView;

        public PageThumbItemViewHolder(View itemView) {
            mItemView = itemView;
            mBookmark = itemView.findViewById(R.id.pdfThumbBookmark);
            mBg = itemView.findViewById(R.id.pdfThumbBg);
            mPageNoText = itemView.findViewById(R.id.pdfThumbPageNo);
            mSinglePageThumbImage = itemView.findViewById(R.id.pdfThumbSingleImage);
            mDoublePageThumbImage = itemView.findViewById(R.id.pdfThumbDoubleImage);
        }

        public void setup(PdfRawPage page, int position) {
            mPage = page;
            mBookmark.setVisibility(hasBookmark(page) ? View.VISIBLE : View.INVISIBLE);
            mBg.setBackgroundColor(isCurrentPage(page) ? mBg.getResources().getColor(R.color.pdfThumbCurrentBg) : Color.TRANSPARENT);
            mPageNoText.setText(formatThumbPageIdxText(page.getLogicalPageNumber()));
            ImageView shown = page.isSinglePage() ? mSinglePageThumbImage : mDoublePageThumbImage;
            (page.isSinglePage() ? mDoublePageThumbImage : mSinglePageThumbImage).setVisibility(View.GONE);
            shown.setVisibility(View.VISIBLE);
            PdfTileManager.Tile thumb = getPdfActivity().getTileManager().requestThumbTile(position, this);
            shown.setImageBitmap(thumb != null ? thumb.getBitmap() : null);
        }

        @Override
        public void onTileAvailable(final PdfTile tile, boolean complete) {
            mItemView.post(new Runnable() {
                @Override
                public void run() {
                    if (mPage != null && tile.getRawPageIdx() == mPage.getIdx() && tile.getBitmap() != null) {
                        (mPage.isSinglePage() ? mSinglePageThumbImage : mDoublePageThumbImage).setImageBitmap(tile.getBitmap());
                    }
                }
            });
        }
    }
}
