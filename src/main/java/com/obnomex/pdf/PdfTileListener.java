package com.obnomex.pdf;

/**
 * Told when a tile asked for has its pixels; complete is false while only part of the page is in.
 * Called on the render or disk thread.
 */
public interface PdfTileListener {
    void onTileAvailable(PdfTile tile, boolean complete);
}
