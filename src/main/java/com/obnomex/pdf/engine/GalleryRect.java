package com.obnomex.pdf.engine;

import com.obnomex.p4p.pdfmedia.PdfMedia;

/**
 * An embedded gallery drawn on a page. The view keeps one per gallery item and opens the gallery
 * when the rect is tapped.
 */
public class GalleryRect {

    protected boolean mOpened;
    protected final PdfMedia.PdfMediaItem mMediaItem;

    public GalleryRect(boolean opened, PdfMedia.PdfMediaItem mediaItem) {
        mOpened = opened;
        mMediaItem = mediaItem;
    }

    public PdfMedia.PdfMediaItem getMediaItem() {
        return mMediaItem;
    }

    public boolean isOpened() {
        return mOpened;
    }

}
