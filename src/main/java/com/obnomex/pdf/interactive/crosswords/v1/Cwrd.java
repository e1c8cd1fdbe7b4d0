package com.obnomex.pdf.interactive.crosswords.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A crossword in the making: the cell matrices of one or more scans that met on the page, with
 * the pixel bounds of their valid cells. mergeCrossword lines all their cells up in one grid.
 */
public class Cwrd {

    CWCell[][] mCells;
    int mHCells; // columns
    int mVCells; // rows

    protected int mLeft = Integer.MAX_VALUE, mTop = Integer.MAX_VALUE;
    protected int mRight = Integer.MIN_VALUE, mBottom = Integer.MIN_VALUE;
    protected final List<CWCell[][]> mParts = new ArrayList<CWCell[][]>();

    /** Null when the scan found fewer than two rows or columns of cells. */
    public static Cwrd createCrossword(CWScan scan) {
        CWCell[][] cells = scan.getCells();
        if (cells == null || cells.length < 2 || cells[0].length < 2) {
            return null;
        }
        Cwrd cw = new Cwrd();
        cw.addPart(cells);
        cw.mCells = cells;
        cw.mVCells = cells.length;
        cw.mHCells = cells[0].length;
        return cw;
    }

    protected void addPart(CWCell[][] cells) {
        mParts.add(cells);
        for (CWCell[] row : cells) {
            for (CWCell c : row) {
                if (c != null && c.isValid()) {
                    mLeft = Math.min(mLeft, c.left());
                    mTop = Math.min(mTop, c.top());
                    mRight = Math.max(mRight, c.right());
                    mBottom = Math.max(mBottom, c.bottom());
                }
            }
        }
    }

    /** A scan point inside this crossword would only find it again. */
    public boolean allowsToSkipScan(CWScan scan) {
        return scan.scanX >= mLeft && scan.scanX < mRight && scan.scanY >= mTop && scan.scanY < mBottom;
    }

    /** Takes the other's cells in when the two overlap on the page. */
    public boolean mergesWith(Cwrd other) {
        if (other.mLeft >= mRight || other.mRight <= mLeft || other.mTop >= mBottom || other.mBottom <= mTop) {
            return false;
        }
        for (CWCell[][] part : other.mParts) {
            addPart(part);
        }
        return true;
    }

    /**
     * Lines the cells of all parts up by their centres: valid cells make the columns and rows
     * (a new one where the gap is over half a cell), then every cell takes the slot its centre
     * falls in, a valid cell before an invalid one. Null when no grid of at least 2x2 is left.
     */
    public Cwrd mergeCrossword() {
        List<CWCell> valid = new ArrayList<CWCell>();
        List<CWCell> invalid = new ArrayList<CWCell>();
        for (CWCell[][] part : mParts) {
            for (CWCell[] row : part) {
                for (CWCell c : row) {
                    if (c != null) {
                        (c.isValid() ? valid : invalid).add(c);
                    }
                }
            }
        }
        if (valid.isEmpty()) {
            return null;
        }
        int avgW = 0, avgH = 0;
        List<Integer> xs = new ArrayList<Integer>();
        List<Integer> ys = new ArrayList<Integer>();
        for (CWCell c : valid) {
            avgW += c.getCellWidth();
            avgH += c.getCellHeight();
            xs.add(c.getCellCenterX());
            ys.add(c.getCellCenterY());
        }
        avgW /= valid.size();
        avgH /= valid.size();
        List<Integer> cols = cluster(xs, avgW >> 1);
        List<Integer> rows = cluster(ys, avgH >> 1);
        if (cols.size() < 2 || rows.size() < 2) {
            return null;
        }
        CWCell[][] grid = new CWCell[rows.size()][cols.size()];
        List<CWCell> all = new ArrayList<CWCell>(valid);
        all.addAll(invalid);
        for (CWCell c : all) {
            int col = slot(cols, c.getCellCenterX(), avgW >> 1);
            int row = slot(rows, c.getCellCenterY(), avgH >> 1);
            if (col >= 0 && row >= 0 && grid[row][col] == null) {
                grid[row][col] = c;
            }
        }
        mCells = grid;
        mVCells = rows.size();
        mHCells = cols.size();
        return this;
    }

    /** The mean positions of runs of values no further apart than maxGap. */
    protected static List<Integer> cluster(List<Integer> values, int maxGap) {
        Collections.sort(values);
        List<Integer> centres = new ArrayList<Integer>();
        long sum = 0;
        int n = 0, last = 0;
        for (int v : values) {
            if (n > 0 && v - last > maxGap) {
                centres.add((int) (sum / n));
                sum = 0;
                n = 0;
            }
            sum += v;
            n++;
            last = v;
        }
        centres.add((int) (sum / n));
        return centres;
    }

    protected static int slot(List<Integer> centres, int v, int maxDist) {
        for (int i = 0; i < centres.size(); i++) {
            if (Math.abs(centres.get(i) - v) <= maxDist) {
                return i;
            }
        }
        return -1;
    }
}
