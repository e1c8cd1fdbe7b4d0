package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a page rendered to a file is written, with the size it was written at.
 */
public interface PdfTileFileListener {
    void onPdfTileFileReady(File file, int width, int height);
}
