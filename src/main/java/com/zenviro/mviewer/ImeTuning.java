package com.zenviro.mviewer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * Keeps the soft keyboard out of fullscreen/extract mode on Qt's edit field.
 *
 * On the UI thread, temporarily adds IME_FLAG_NO_EXTRACT_UI and
 * IME_FLAG_NO_FULLSCREEN to the focused QtEditText's IME options, restarts
 * input so the IMM re-reads the editor info, then restores the original options.
 *
 * Best-effort: any failure leaves the field unchanged.
 */
public final class ImeTuning {
    private ImeTuning() {}

    public static void noFullscreen(final Activity activity) {
        if (activity == null) return;
        // View and IMM calls must run on the UI thread. The change applies to whichever view has
        // focus when this runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    View v = activity.getCurrentFocus();
                    if (v == null)
                        return;
                    // Only QtEditText, matched by class name.
                    if (!v.getClass().getName().endsWith("QtEditText"))
                        return;
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null)
                        return;
                    // getDeclaredField searches only the exact runtime class. A subclass that
                    // inherits the field throws here and is ignored.
                    Field fld = v.getClass()
                            .getDeclaredField("m_imeOptions");
                    fld.setAccessible(true);
                    int opts = fld.getInt(v);
                    // Add NO_EXTRACT_UI and NO_FULLSCREEN, restart so the IMM
                    // re-reads the editor-info flags, then restore Qt's options.
                    fld.setInt(v, opts | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                            | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                    // The IMM reads the editor info during restart, so the flags must be set
                    // before it. finally restores them even if the restart throws.
                    try {
                        imm.restartInput(v);
                    } finally {
                        fld.setInt(v, opts);
                    }
                } catch (Throwable ignored) {
                    // Best-effort; leave behavior unchanged.
                }
            }
        });
    }
}
