package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.InteractiveObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A crossword grid on a page: cells by [row][column] (null where the grid has no cell), each
 * either editable or not. The letters filled in are its state, saved apart from its shape.
 */
public class Crossword extends InteractiveObject {

    public enum CELL_TYPE {
        INVALID,
        EDITABLE
    }

    public enum WORD_DIRECTION {
        HORIZONTAL,
        VERTICAL
    }

    /** A grid of square cells is the one kind the detector finds. */
    public enum CROSSWORD_TYPE {
        GRID
    }

    protected static final String K_CROSSWORD_TYPE = "ct";
    protected static final String K_CELLS = "cells";
    protected static final String K_CELL_TYPE = "t";

    protected Cell[][] mCells;
    protected CROSSWORD_TYPE mCrosswordType = CROSSWORD_TYPE.GRID;
    protected boolean mOnPage2 = false;

    /**
     * The bounds are those of all cells together.
     */
    public Crossword(int pageWidth, int pageHeight, Cell[][] cells) {
        super(TYPE.CROSSWORD);
        mCells = cells;
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
        for (Cell[] row : cells) {
            for (Cell c : row) {
                if (c == null) {
                    continue;
                }
                c.mParent = this;
                l = Math.min(l, c.mLeft);
                t = Math.min(t, c.mTop);
                r = Math.max(r, c.mRight);
                b = Math.max(b, c.mBottom);
            }
        }
        if (l > r) {
            throw new IllegalArgumentException("Crossword without cells");
        }
        setupPageAndRect(pageWidth, pageHeight, l, t, r, b);
    }

    public Crossword(JSONObject src) throws JSONException {
        super(src);
        JSONObject data = getClassSpecificJsonData(src);
        mCrosswordType = crosswordTypeFromStr(data.optString(K_CROSSWORD_TYPE, typeToStr(CROSSWORD_TYPE.GRID)));
        JSONArray rows = data.getJSONArray(K_CELLS);
        mCells = new Cell[rows.length()][];
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.getJSONArray(r);
            mCells[r] = new Cell[row.length()];
            for (int c = 0; c < row.length(); c++) {
                JSONObject jc = row.optJSONObject(c);
                if (jc == null) {
                    continue;
                }
                JSONArray b = jc.getJSONArray(K_BOUNDS);
                Cell cell = new Cell(CELL_TYPE.valueOf(jc.getString(K_CELL_TYPE)), c, r,
                        b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3));
                cell.mParent = this;
                mCells[r][c] = cell;
            }
        }
    }

    public Cell[][] getCells() {
        return mCells;
    }

    public Cell getCell(int row, int col) {
        if (row < 0 || row >= mCells.length || col < 0 || col >= mCells[row].length) {
            return null;
        }
        return mCells[row][col];
    }

    /** The editable cell at a point in scaled coordinates, or null. */
    public Cell findEditableCell(float scaledX, float scaledY) {
        for (Cell[] row : mCells) {
            for (Cell c : row) {
                if (c != null && c.mType == CELL_TYPE.EDITABLE
                        && scaledX >= c.mScaledLeft && scaledX < c.mScaledRight
                        && scaledY >= c.mScaledTop && scaledY < c.mScaledBottom) {
                    return c;
                }
            }
        }
        return null;
    }

    public CROSSWORD_TYPE getCrosswordType() {
        return mCrosswordType;
    }

    /** Whether the crossword is shown on the right page of a spread. */
    public boolean isOnPage2() {
        return mOnPage2;
    }

    public void setOnPage2(boolean onPage2) {
        mOnPage2 = onPage2;
    }

    @Override
    public void setupScale(int scaledPageWidth, int scaledPageHeight) {
        super.setupScale(scaledPageWidth, scaledPageHeight);
        for (Cell[] row : mCells) {
            for (Cell c : row) {
                if (c != null) {
                    c.mScaledLeft = (int) Math.round(c.mLeft * mScaleX);
                    c.mScaledTop = (int) Math.round(c.mTop * mScaleY);
                    c.mScaledRight = (int) Math.round(c.mRight * mScaleX);
                    c.mScaledBottom = (int) Math.round(c.mBottom * mScaleY);
                }
            }
        }
    }

    @Override
    protected JSONObject genClassSpecificJsonData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put(K_CROSSWORD_TYPE, typeToStr(mCrosswordType));
        JSONArray rows = new JSONArray();
        for (Cell[] row : mCells) {
            JSONArray jr = new JSONArray();
            for (Cell c : row) {
                if (c == null) {
                    jr.put(JSONObject.NULL);
                    continue;
                }
                JSONObject jc = new JSONObject();
                jc.put(K_CELL_TYPE, c.mType.name());
                JSONArray b = new JSONArray();
                b.put(c.mLeft);
                b.put(c.mTop);
                b.put(c.mRight);
                b.put(c.mBottom);
                jc.put(K_BOUNDS, b);
                jr.put(jc);
            }
            rows.put(jr);
        }
        data.put(K_CELLS, rows);
        return data;
    }

    @Override
    public String genHashString() {
        int cols = mCells.length == 0 ? 0 : mCells[0].length;
        return "CW" + mPageWidth + "x" + mPageHeight + "_" + mLeft + "_" + mTop + "_" + mRight + "_" + mBottom
                + "_" + mCells.length + "x" + cols;
    }

    /** The letters filled in, by [row][column] (null for an empty or missing cell). */
    @Override
    public JSONObject stateToJson() throws JSONException {
        JSONObject state = new JSONObject();
        JSONArray rows = new JSONArray();
        for (Cell[] row : mCells) {
            JSONArray jr = new JSONArray();
            for (Cell c : row) {
                jr.put(c == null || c.isEmpty() ? JSONObject.NULL : c.mContent);
            }
            rows.put(jr);
        }
        state.put(K_CONTENT, rows);
        return state;
    }

    /** A state of another grid size is refused and leaves the cells as they are. */
    @Override
    public boolean stateFromJson(JSONObject src) {
        try {
            JSONArray rows = src.getJSONArray(K_CONTENT);
            if (rows.length() != mCells.length) {
                return false;
            }
            for (int r = 0; r < rows.length(); r++) {
                if (rows.getJSONArray(r).length() != mCells[r].length) {
                    return false;
                }
            }
            for (int r = 0; r < rows.length(); r++) {
                JSONArray jr = rows.getJSONArray(r);
                for (int c = 0; c < jr.length(); c++) {
                    if (mCells[r][c] != null) {
                        mCells[r][c].mContent = jr.isNull(c) ? null : jr.getString(c);
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static String typeToStr(CROSSWORD_TYPE type) {
        return type.name();
    }

    public static CROSSWORD_TYPE crosswordTypeFromStr(String src) {
        return CROSSWORD_TYPE.valueOf(src);
    }

    /**
     * One cell of the grid, in page units plus the scaled copy set by the crossword's setupScale.
     */
    public static class Cell {
        protected Crossword mParent;
        protected final CELL_TYPE mType;
        protected final int mCol, mRow;
        protected final int mLeft, mTop, mRight, mBottom;
        protected int mScaledLeft, mScaledTop, mScaledRight, mScaledBottom;
        protected String mContent;
        protected WORD_DIRECTION mCurrWordDirection;

        public Cell(CELL_TYPE type, int col, int row, int left, int top, int right, int bottom) {
            mType = type;
            mCol = col;
            mRow = row;
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
        }

        public Crossword getParentCrossword() {
            return mParent;
        }

        public CELL_TYPE getType() {
            return mType;
        }

        public Cell cellUp() {
            return mParent == null ? null : mParent.getCell(mRow - 1, mCol);
        }

        public Cell cellDown() {
            return mParent == null ? null : mParent.getCell(mRow + 1, mCol);
        }

        public Cell cellLeft() {
            return mParent == null ? null : mParent.getCell(mRow, mCol - 1);
        }

        public Cell cellRight() {
            return mParent == null ? null : mParent.getCell(mRow, mCol + 1);
        }

        public boolean cellUpEditable() {
            return isEditable(cellUp());
        }

        public boolean cellDownEditable() {
            return isEditable(cellDown());
        }

        public boolean cellLeftEditable() {
            return isEditable(cellLeft());
        }

        public boolean cellRightEditable() {
            return isEditable(cellRight());
        }

        protected static boolean isEditable(Cell c) {
            return c != null && c.mType == CELL_TYPE.EDITABLE;
        }

        /** The run of editable cells in this row through this cell; empty if it is not editable. */
        public Cell[] getHorizontalWord() {
            return word(0, 1);
        }

        /** The run of editable cells in this column through this cell; empty if it is not editable. */
        public Cell[] getVerticalWord() {
            return word(1, 0);
        }

        protected Cell[] word(int dRow, int dCol) {
            List<Cell> word = new ArrayList<Cell>();
            if (isEditable(this)) {
                int r = mRow, c = mCol;
                while (isEditable(mParent.getCell(r - dRow, c - dCol))) {
                    r -= dRow;
                    c -= dCol;
                }
                while (isEditable(mParent.getCell(r, c))) {
                    word.add(mParent.getCell(r, c));
                    r += dRow;
                    c += dCol;
                }
            }
            return word.toArray(new Cell[0]);
        }

        /**
         * The direction to type in after a tap: the only one this cell has a word in, or at a
         * crossing the word this cell starts (horizontal when it starts both or none, unless a
         * direction is already set). Null when the cell is in no word.
         */
        public WORD_DIRECTION autochooseWordDirection() {
            boolean h = cellLeftEditable() || cellRightEditable();
            boolean v = cellUpEditable() || cellDownEditable();
            if (h && !v) {
                return WORD_DIRECTION.HORIZONTAL;
            }
            if (v && !h) {
                return WORD_DIRECTION.VERTICAL;
            }
            if (!h) {
                return null;
            }
            if (!cellLeftEditable() && cellUpEditable()) {
                return WORD_DIRECTION.HORIZONTAL;
            }
            if (!cellUpEditable() && cellLeftEditable()) {
                return WORD_DIRECTION.VERTICAL;
            }
            return mCurrWordDirection != null ? mCurrWordDirection : WORD_DIRECTION.HORIZONTAL;
        }

        /**
         * After a delete with no cell before this one in the current direction: turns to the
         * other direction when a cell lies before this one there, and returns it; else null and
         * the direction stays.
         */
        public WORD_DIRECTION autochooseWordDirectionAfterDeleteCurrCell() {
            if (mCurrWordDirection != WORD_DIRECTION.VERTICAL && !cellLeftEditable() && cellUpEditable()) {
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
                return mCurrWordDirection;
            }
            if (mCurrWordDirection != WORD_DIRECTION.HORIZONTAL && !cellUpEditable() && cellLeftEditable()) {
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
                return mCurrWordDirection;
            }
            return null;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String content) {
            mContent = content;
        }

        public boolean isEmpty() {
            return mContent == null || mContent.isEmpty();
        }

        public boolean isFilled() {
            return !isEmpty();
        }

        public WORD_DIRECTION getCurrWordDirection() {
            return mCurrWordDirection;
        }

        public void setCurrWordDirecton(WORD_DIRECTION dir) {
            mCurrWordDirection = dir;
        }

        public int left() {
            return mLeft;
        }

        public int top() {
            return mTop;
        }

        public int right() {
            return mRight;
        }

        public int bottom() {
            return mBottom;
        }

        public int scaledLeft() {
            return mScaledLeft;
        }

        public int scaledTop() {
            return mScaledTop;
        }

        public int scaledRight() {
            return mScaledRight;
        }

        public int scaledBottom() {
            return mScaledBottom;
        }

        public int scaledWidth() {
            return mScaledRight - mScaledLeft;
        }

        public int scaledHeight() {
            return mScaledBottom - mScaledTop;
        }
    }
}
