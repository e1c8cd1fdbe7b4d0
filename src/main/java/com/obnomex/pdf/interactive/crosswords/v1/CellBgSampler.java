package com.obnomex.pdf.interactive.crosswords.v1;

/**
 * Learns the background colour of a cell from a sample area (img[y][x], RGB): the most frequent
 * colour there, accepted when it covers enough of the area by itself and, with the colours within
 * the tolerance, in total. Coverage then tells how much of any rect is that background.
 */
public class CellBgSampler {

    protected final int mBgColor;
    protected final int mTolerance;
    protected final boolean mValid;
    protected final double mMainCoverage;
    protected final double mTotalCoverage;

    public CellBgSampler(int[][] img, int x, int y, int w, int h,
            double minMainColorCoverage, double minColorTotalCoverage, int mainColorTolerance) {
        mTolerance = mainColorTolerance;
        int rows = img.length;
        int cols = img[0].length;
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(cols, x + w), y1 = Math.min(rows, y + h);
        int total = Math.max(0, x1 - x0) * Math.max(0, y1 - y0);

        java.util.HashMap<Integer, int[]> counts = new java.util.HashMap<Integer, int[]>();
        int bg = 0, bgCount = 0;
        for (int r = y0; r < y1; r++) {
            for (int c = x0; c < x1; c++) {
                int color = img[r][c] & 0xFFFFFF;
                int[] n = counts.get(color);
                if (n == null) {
                    n = new int[1];
                    counts.put(color, n);
                }
                if (++n[0] > bgCount) {
                    bgCount = n[0];
                    bg = color;
                }
            }
        }
        mBgColor = bg;
        int near = 0;
        for (java.util.Map.Entry<Integer, int[]> e : counts.entrySet()) {
            if (isBg(e.getKey())) {
                near += e.getValue()[0];
            }
        }
        // The sample area must lie at least partly on the image.
        mMainCoverage = total == 0 ? 0 : (double) bgCount / total;
        mTotalCoverage = total == 0 ? 0 : (double) near / total;
        mValid = total > 0 && mMainCoverage >= minMainColorCoverage && mTotalCoverage >= minColorTotalCoverage;
    }



    protected boolean isBg(int color) {
        int dr = Math.abs(((color >> 16) & 0xFF) - ((mBgColor >> 16) & 0xFF));
        int dg = Math.abs(((color >> 8) & 0xFF) - ((mBgColor >> 8) & 0xFF));
        int db = Math.abs((color & 0xFF) - (mBgColor & 0xFF));
        return Math.max(dr, Math.max(dg, db)) <= mTolerance;
    }

    /**
     * The share of the rect's pixels that are background; pixels off the image are not. An empty
     * rect gives NaN, and a sampler that found no background gives 0 everywhere.
     */
    public float coverage(int[][] img, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return Float.NaN;
        }
        if (!mValid) {
            return 0f;
        }
        int rows = img.length;
        int cols = img[0].length;
        int n = 0;
        for (int r = Math.max(0, y); r < Math.min(rows, y + h); r++) {
            for (int c = Math.max(0, x); c < Math.min(cols, x + w); c++) {
                if (isBg(img[r][c] & 0xFFFFFF)) {
                    n++;
                }
            }
        }
        return (float) n / ((float) w * h);
    }
}
