package standin;

import com.zenviro.mviewer.AppLockBridge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt app's native side: a shadow of AppLockBridge that takes what nativeResult
 * posts and keeps it, in order, in POSTED.
 */
@Implements(AppLockBridge.class)
public class NativeSideStandIn {
    public static final List<Integer> POSTED = new ArrayList<>();

    @Implementation
    protected static void nativeResult(int result) {
        POSTED.add(result);
    }
}
