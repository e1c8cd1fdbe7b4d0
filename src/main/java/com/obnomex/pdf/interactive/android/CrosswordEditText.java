package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The input field laid over the active crossword cell. It stays invisible (the page draws the
 * letters) and keeps the keyboard from switching to its full-screen editor over the small field.
 */
public class CrosswordEditText extends EditText {

    public CrosswordEditText(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.TRANSPARENT);
        setCursorVisible(false);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }
}
