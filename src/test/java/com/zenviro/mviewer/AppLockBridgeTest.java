/*
 * Checks AppLockBridge's three jobs under Robolectric. It covers encrypt and decrypt round trips
 * against the in-memory keystore, the biometricKind code for each sensor setup, and which result
 * authenticate posts to the native side for each way the prompt can end. The kind helper switches
 * every sensor feature off before setting its own, because the package manager shadow keeps them
 * between calls. The answer helper empties the shared POSTED list before each prompt and idles the
 * main looper on both sides of the user's action.
 */
package com.zenviro.mviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import standin.KeystoreStandIn;
import standin.NativeSideStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppLockBridgeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void encryptedTextsComeBackAndTamperedOrShortBlobsDoNot() {
        Security.addProvider(new KeystoreStandIn());
        byte[] text = "open sesame".getBytes(StandardCharsets.UTF_8);
        byte[] a = AppLockBridge.encrypt(text);
        byte[] b = AppLockBridge.encrypt(text);
        // The layout is a 12-byte IV, then ciphertext as long as the text, then a 16-byte tag:
        // "open sesame" is 11 bytes, so 12 + 11 + 16 = 39.
        assertEquals(12 + text.length + 16, a.length);
        // Each call must draw a fresh IV, so the same text encrypted twice never gives equal
        // blobs.
        assertFalse(Arrays.equals(Arrays.copyOf(a, 12), Arrays.copyOf(b, 12)));
        assertArrayEquals(text, AppLockBridge.decrypt(a));
        assertArrayEquals(text, AppLockBridge.decrypt(b));

        byte[] empty = AppLockBridge.encrypt(new byte[0]);
        // Empty text still gives 12 + 0 + 16 = 28 bytes. It decrypts to an empty array, not null,
        // so null stays the sign of failure.
        assertEquals(28, empty.length);
        assertArrayEquals(new byte[0], AppLockBridge.decrypt(empty));

        assertNull(AppLockBridge.decrypt(null));
        // A blob holding only the IV has no tag and yields null instead of an exception. So do
        // null and a blob whose last byte, inside the tag, is flipped.
        assertNull(AppLockBridge.decrypt(Arrays.copyOf(a, 12)));
        a[a.length - 1] ^= 1;
        assertNull(AppLockBridge.decrypt(a));
    }

    /**
     * Sets up one sensor configuration and returns the bridge's code for it. All three features
     * are cleared first, since earlier calls in the same test left theirs switched on.
     */
    private int kind(boolean canAuthenticate, String... features) {
        ShadowBiometricManager bm = Shadow.extract(ctx.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(canAuthenticate);
        for (String f : new String[] {PackageManager.FEATURE_FINGERPRINT,
                PackageManager.FEATURE_FACE, PackageManager.FEATURE_IRIS})
            shadowOf(ctx.getPackageManager()).setSystemFeature(f, false);
        for (String f : features)
            shadowOf(ctx.getPackageManager()).setSystemFeature(f, true);
        return AppLockBridge.biometricKind(ctx);
    }

    @Test
    public void biometricKindReportsTheOneDeclaredSensorOrNoneOrOther() {
        assertEquals("com.dordalia.mviewer", ctx.getPackageName());
        // Gives 0 whenever BiometricManager says authentication is impossible, even with a
        // fingerprint sensor declared. Otherwise it gives 1, 2 or 3 for a lone fingerprint, face
        // or iris sensor, and 4 as soon as two are declared.
        assertEquals(0, kind(false, PackageManager.FEATURE_FINGERPRINT));
        assertEquals(1, kind(true, PackageManager.FEATURE_FINGERPRINT));
        assertEquals(2, kind(true, PackageManager.FEATURE_FACE));
        assertEquals(3, kind(true, PackageManager.FEATURE_IRIS));
        assertEquals(4, kind(true, PackageManager.FEATURE_FINGERPRINT, PackageManager.FEATURE_FACE));
    }

    /** Shows the prompt, lets the user answer, and gives what reached the native side. */
    private List<Integer> answer(String title, Runnable user) {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // POSTED is static, so it is emptied first and holds only this prompt's results.
        NativeSideStandIn.POSTED.clear();
        AppLockBridge.authenticate(act, title, "Cancel");
        // Idling before the user acts lets the prompt come up; idling after lets the answer's
        // callback reach nativeResult.
        shadowOf(Looper.getMainLooper()).idle();
        user.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the live list, not a copy, so each assertEquals must compare it before the next
        // call clears it.
        return NativeSideStandIn.POSTED;
    }

    @Test
    public void authenticatePostsSuccessDismissOrError() {
        assertEquals(List.of(1), answer("Unlock", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
        // One failed attempt leaves the prompt open and posts nothing.
        assertEquals(List.of(), answer("Unlock", ShadowBiometricPrompt::failCurrentSessionOnce));
        // A user-cancel error and a cancelled session both post 2, the same code as pressing the
        // negative button below.
        assertEquals(List.of(2), answer("Unlock", () -> ShadowBiometricPrompt
                .authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")));
        assertEquals(List.of(2), answer("Unlock", ShadowBiometricPrompt::cancelCurrentSession));
        // Any other error, lockout here, posts 0.
        assertEquals(List.of(0), answer("Unlock", () -> ShadowBiometricPrompt
                .authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "")));
        // An empty title posts 0 with no user action at all.
        assertEquals(List.of(0), answer("", () -> {}));
        assertEquals(List.of(2), answer("Unlock", () -> {
            try {
                // BiometricPrompt has no public way to press its negative button. So the listener
                // registered for "Cancel" is read by reflection from the private
                // mNegativeButtonInfo and clicked.
                Field f = BiometricPrompt.class.getDeclaredField("mNegativeButtonInfo");
                f.setAccessible(true);
                Object info = f.get(ShadowBiometricPrompt.getCurrentPrompt());
                Field listener = info.getClass().getDeclaredField("listener");
                listener.setAccessible(true);
                ((DialogInterface.OnClickListener) listener.get(info))
                        .onClick(null, DialogInterface.BUTTON_NEGATIVE);
            } catch (ReflectiveOperationException e) {
                // Runnable cannot throw checked exceptions, so a missing hidden field fails the
                // test as an AssertionError.
                throw new AssertionError(e);
            }
        }));
    }
}
