/*
 * Drives crossword typing through a single text field that is moved over whichever cell is being
 * edited. activateKeyboardForCell positions the field, settles the word direction and precomputes
 * the next cell. onTextChanged writes each typed letter into the current cell and advances, or on
 * deletion steps back along the word. currentCell, nextCell and wordDirection are shared between
 * these calls, and deactivateKeyboardForCell clears them. The caller must keep the scroll offsets
 * (setupCurrentScroll) and page indexes (setupPage) current so the field lines up and redraws
 * happen for the pages on screen.
 */
package com.obnomex.pdf.interactive.android;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.crosswords.Crossword;

public class CrosswordUIHelper implements TextWatcher, EvReceiver {
    /**
     * Raw index of the shown page, or two indexes for a spread; while it is null, every
     * page-loaded event triggers a redraw.
     */
    private int[] pageIndexes;
    /**
     * Offset added to the scaled cell positions when placing the input field.
     */
    private float currentScrollX;
    private float currentScrollY;
    /**
     * Direction that typing advances in. It survives calls made with autoActivateWordDirection
     * false, so consecutive letters keep going the same way.
     */
    private Crossword.WORD_DIRECTION wordDirection;
    private Crossword.Cell nextCell;
    private Crossword.Cell currentCell;
    private CrosswordEditText inputView;
    private FrameLayout.LayoutParams layoutParams;
    private ViewGroup parentView;
    /**
     * Alternate direction offered at a crossing cell by the last activation, or null. A tap on the
     * neighbouring cell in that direction is treated as choosing it.
     */
    private Crossword.WORD_DIRECTION editedWordDirection = null;
    private InteractiveObjectsManager.InteractivePage interactivePage;

    /**
     * The field starts at 100x100 at the top-left of the parent; it listens to its own text
     * changes and registers for the page-loaded event.
     */
    public CrosswordUIHelper(ViewGroup view) {
        parentView = view;
        layoutParams = new FrameLayout.LayoutParams(100, 100, Gravity.LEFT | Gravity.TOP);
        inputView = new CrosswordEditText(view.getContext());
        inputView.setGravity(Gravity.BOTTOM);

        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        inputView.setLayoutParams(layoutParams);
        inputView.setFocusable(true);
        inputView.setFocusableInTouchMode(true);
        view.addView(inputView);
        inputView.addTextChangedListener(this);
        EV.register("interactiveObjsLoadedForPage", this);
    }

    /**
     * Either reinterprets the tap as a direction choice for the current cell, or makes cell
     * current, settles its direction, finds nextCell, and then places and focuses the input field
     * after a delay.
     */
    public void activateKeyboardForCell(Crossword.Cell cell, boolean autoActivateWordDirection, Crossword.WORD_DIRECTION lastWordDirection) {
        // If the previous activation offered VERTICAL and the tap lands on the cell below, the
        // current cell is re-activated in the vertical direction instead of moving to the tapped
        // cell.
        if(autoActivateWordDirection && currentCell != null && cell == currentCell.cellDown() && editedWordDirection == Crossword.WORD_DIRECTION.VERTICAL) {
            activateKeyboardForCell(currentCell, autoActivateWordDirection, Crossword.WORD_DIRECTION.VERTICAL);
            return;
        }
        if(autoActivateWordDirection && currentCell != null && cell == currentCell.cellRight() && editedWordDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
            activateKeyboardForCell(currentCell, autoActivateWordDirection, Crossword.WORD_DIRECTION.HORIZONTAL);
            return;
        }
        currentCell = cell;
        Crossword.WORD_DIRECTION _newDir = null;
        if(autoActivateWordDirection)
        {
            // An explicit lastWordDirection wins; otherwise the cell chooses its own direction.
            wordDirection = lastWordDirection == null ? currentCell.autochooseWordDirection() : lastWordDirection;
            if (wordDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
                currentCell.getHorizontalWord();
                currentCell.setCurrWordDirecton(wordDirection);
            } else if (wordDirection == Crossword.WORD_DIRECTION.VERTICAL){
                currentCell.getVerticalWord();
                currentCell.setCurrWordDirecton(wordDirection);
            } else {
                currentCell.setCurrWordDirecton(null);
            }


            // Neighbour patterns checked here: no editable cell above or to the left, or both
            // above and left editable and empty, or both filled.
            boolean _topLeft = (!currentCell.cellUpEditable() && !currentCell.cellLeftEditable());
            boolean _left    =  (currentCell.cellLeftEditable() && currentCell.cellLeft().isEmpty())
                    && (currentCell.cellUpEditable() && currentCell.cellUp().isEmpty());
            boolean _top     =  (currentCell.cellLeftEditable() && currentCell.cellLeft().isFilled())
                    && (currentCell.cellUpEditable() && currentCell.cellUp().isFilled());

            boolean _right   = (currentCell.cellRightEditable() && currentCell.cellRight().isEmpty());
            boolean _bottom  = (currentCell.cellDownEditable() && currentCell.cellDown().isEmpty());


            // Cell at a crossing of two longer words: next tap switches the direction
            if ((_topLeft || _left || _top) && _right && _bottom
                    && currentCell.getHorizontalWord().length > 2
                    && currentCell.getVerticalWord().length > 2) {

                // The offered switch is the opposite of the chosen direction. It is passed to
                // markEditedCell and kept in editedWordDirection for the next tap.
                if(wordDirection == Crossword.WORD_DIRECTION.HORIZONTAL)
                {
                    _newDir = Crossword.WORD_DIRECTION.VERTICAL;
                }
                else if (wordDirection == Crossword.WORD_DIRECTION.VERTICAL)
                {
                    _newDir = Crossword.WORD_DIRECTION.HORIZONTAL;
                }
            }
        }

        // Next empty editable cell in the current word direction
        if (currentCell != null) {
            // Walks right past filled cells and stops at the first cell that is not filled. A
            // non-editable neighbour ends the search with null, which closes the keyboard after
            // the next letter. Example: the current cell followed by filled, filled, empty gives
            // that third cell. When wordDirection is null, nextCell keeps its previous value.
            if (wordDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
                nextCell = (currentCell.cellRightEditable() ? currentCell.cellRight()  : null);
                while(nextCell != null && nextCell.getType() == Crossword.CELL_TYPE.EDITABLE && nextCell.isFilled()) {
                    nextCell = (nextCell.cellRightEditable() ? nextCell.cellRight()  : null);
                }
            }
            else if (wordDirection == Crossword.WORD_DIRECTION.VERTICAL) {
                nextCell = (currentCell.cellDownEditable() ? currentCell.cellDown()  : null);
                while(nextCell != null && nextCell.getType() == Crossword.CELL_TYPE.EDITABLE && nextCell.isFilled()) {
                    nextCell = (nextCell.cellDownEditable() ? nextCell.cellDown()  : null);
                }
            }
        }



        editedWordDirection = _newDir;
        InteractiveObjectsManager.get().markEditedCell(currentCell, _newDir);

        // Detaching the listener keeps the append from being handled as typing and rewriting the
        // cell.
        inputView.removeTextChangedListener(this);
        if (cell.getContent() != null) {
            inputView.append(cell.getContent());
        }
        inputView.addTextChangedListener(this);

        // The margins put the field's top-left corner on the cell in view coordinates; the top
        // margin also limits the height below.
        layoutParams.setMargins(
                Math.round((cell.scaledLeft() + currentScrollX)),
                Math.round((cell.scaledTop() + currentScrollY)),
                0, 0);
        layoutParams.width = cell.scaledWidth();
        int _availableHeight =parentView.getHeight() - layoutParams.topMargin;

        // Twice the cell height, capped by what remains of the parent: a parent 1000 high, a top
        // margin of 950 and a cell 40 high give min(80, 50) = 50.
        layoutParams.height = Math.min(cell.scaledHeight() * 2 , _availableHeight);
        inputView.setLayoutParams(layoutParams);
        // Focus and the keyboard are requested 200 ms later, after the new layout params are
        // applied; any other focused view loses focus first.
        inputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PdfReaderActivity.get().getCurrentFocus() != null) {
                    PdfReaderActivity.get().getCurrentFocus().clearFocus();
                }
                inputView.requestFocus();
                inputView.performClick();
                PdfReaderActivity.get().showKeyboard(inputView);

                if (PdfReaderActivity.get().windowSoftInputAdjustResizeCrosswordsPageOnly()) {
                    if (currentCell != null) {
                        PdfReaderActivity.get().updateSoftInputMode(true);
                        parentView.postInvalidate();
                        // A further 500 ms later the parent scrolls to the cell, and a crossword
                        // on the second page of a spread is shifted by one scaled page width.
                        // currentCell is checked again because it may have been cleared in the
                        // meantime.
                        inputView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ( currentCell != null &&  parentView != null) {
                                    int x = currentCell.scaledLeft();
                                    if (currentCell.getParentCrossword() != null && currentCell.getParentCrossword().isOnPage2()) {
                                        x = currentCell.scaledLeft() + currentCell.getParentCrossword().scaledPageWidth();
                                    }
                                    parentView.scrollTo(x, currentCell.scaledTop());
                                }
                            }
                        }, 500);
                    }
                }
            }
        }, 200);
    }

    /**
     * Clears all per-cell state and unmarks the edited cell; typing has no effect until
     * activateKeyboardForCell runs again.
     */
    public void deactivateKeyboardForCell() {
        PdfReaderActivity.get().hideKeyboard(inputView);
        currentCell = null;
        wordDirection = null;
        nextCell = null;
        InteractiveObjectsManager.get().markEditedCell(null, null);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Typing stores the field's last character upper-cased, then moves to nextCell or closes the
     * keyboard.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(currentCell == null) {
            return;
        }
        if (count > 0) {
            String _lastChar = String.valueOf(s.charAt(s.length() - 1));
            currentCell.setContent(_lastChar.toUpperCase());
            if (nextCell == null) {
                deactivateKeyboardForCell();
            } else {
                activateKeyboardForCell(nextCell, false, null);
            }
            parentView.postInvalidate();
        } else if (currentCell.isEmpty()){
            Crossword.Cell _prevCell = null;
            if(currentCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.HORIZONTAL) {
                _prevCell = currentCell.cellLeft();
            } else if (currentCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.VERTICAL) {
                _prevCell = currentCell.cellUp();
            }
            // With no previous cell in that direction, the cell re-chooses its direction and the
            // previous cell is looked up again from the cell's direction after that call. If there
            // is still none, or no direction was chosen, the keyboard closes.
            if(_prevCell == null) {
                Crossword.WORD_DIRECTION _autoChoosedDir = currentCell.autochooseWordDirectionAfterDeleteCurrCell();
                if(_autoChoosedDir != null) {
                    if(currentCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.HORIZONTAL) {
                        _prevCell = currentCell.cellLeft();
                    } else if (currentCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.VERTICAL) {
                        _prevCell = currentCell.cellUp();
                    }
                    if(_prevCell == null) {
                        deactivateKeyboardForCell();
                    } else  {
                        _prevCell.setContent(null);
                        activateKeyboardForCell(_prevCell, false, null);
                    }
                } else {
                    deactivateKeyboardForCell();
                }
            } else {
                _prevCell.setContent(null);
                activateKeyboardForCell(_prevCell, false, null);
            }
        } else {
            // Deleting on a filled cell only clears it and stays there.
            currentCell.autochooseWordDirectionAfterDeleteCurrCell();
            currentCell.setContent(null);
        }
        parentView.postInvalidate();
    }

    public void setupCurrentScroll(float x, float y) {
        currentScrollX = x;
        currentScrollY = y;
    }

    public void setupPage(int[] pageRawIdx) {
        pageIndexes = pageRawIdx;
    }

    /**
     * Handles only the page-loaded key and reports it as handled, redrawing just when the loaded
     * page is the shown page or the second page of a spread. Other keys return false.
     */
    @Override
    public boolean uiEvent(String key, Object value) {
        if(key.equals("interactiveObjsLoadedForPage")) {

            interactivePage = (InteractiveObjectsManager.InteractivePage) value;
            if(pageIndexes == null || (interactivePage.rawPageIdx == pageIndexes[0] ||
                    (pageIndexes.length != 1 && interactivePage.rawPageIdx == pageIndexes[1]))) {
                parentView.postInvalidate();
            }
            return true;
        }
        return false;
    }


}
