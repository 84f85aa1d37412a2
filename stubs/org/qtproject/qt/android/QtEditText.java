package org.qtproject.qt.android;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Stand-in for Qt's edit field: a focusable view whose m_imeOptions reach the keyboard through
 * onCreateInputConnection.
 */
public class QtEditText extends View {
    private int m_imeOptions = EditorInfo.IME_ACTION_DONE;

    public QtEditText(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions = m_imeOptions;
        return new BaseInputConnection(this, false);
    }
}
