/*
 * Checks how noFullscreen acts when a QtEditText is focused. The keyboard must read the field's
 * own options plus the no-extract and no-fullscreen flags, and only for that restart. A plain
 * focused EditText or a null activity must cause no restart.
 */
package com.zenviro.mviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtEditText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.KeyboardStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImeTuningTest {

    /**
     * Reads a view's options the way a keyboard would, by letting the view fill a fresh
     * EditorInfo.
     */
    private static int optionsOf(View v) {
        EditorInfo info = new EditorInfo();
        v.onCreateInputConnection(info);
        return info.imeOptions;
    }

    @Test
    public void keyboardSeesNoFullscreenOnlyOnQtFieldAndOnlyDuringRestart() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        QtEditText field = new QtEditText(act);
        act.setContentView(field);
        shadowOf(act).setCurrentFocus(field);
        int before = optionsOf(field);
        // Cleared so that a value left by an earlier restart cannot satisfy the check.
        KeyboardStandIn.lastRead = null;
        ImeTuning.noFullscreen(act);
        assertEquals(before | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN,
                KeyboardStandIn.lastRead.imeOptions);
        // Read again afterwards, the field gives its old options, so the flags touched only the
        // copy read during the restart.
        assertEquals(before, optionsOf(field));

        KeyboardStandIn.lastRead = null;
        EditText plain = new EditText(act);
        act.setContentView(plain);
        shadowOf(act).setCurrentFocus(plain);
        ImeTuning.noFullscreen(act);
        ImeTuning.noFullscreen(null);
        // Still null, so neither the plain field nor the null activity led to a restart.
        assertNull(KeyboardStandIn.lastRead);
    }
}
