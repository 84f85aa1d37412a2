package standin;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Stand-in for the soft keyboard: on restartInput it reads the view's EditorInfo through
 * onCreateInputConnection, as a keyboard does, and keeps it in lastRead.
 */
@Implements(InputMethodManager.class)
public class KeyboardStandIn extends ShadowInputMethodManager {
    public static EditorInfo lastRead;

    @Implementation
    @Override
    protected void restartInput(View view) {
        EditorInfo info = new EditorInfo();
        view.onCreateInputConnection(info);
        lastRead = info;
    }
}
