/*
 * Exposes two independent services to native code: AES-GCM encryption over a key held in the
 * Android Keystore, and a biometric unlock check and prompt. Both encrypt and decrypt obtain the
 * key through key(), which creates it under a fixed alias on first use and finds it again on later
 * calls, so blobs stay readable across calls. biometricKind answers synchronously, while
 * authenticate returns at once and delivers its outcome later through nativeResult.
 */
package com.zenviro.mviewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * App-lock OS bridge: biometric authentication via the platform BiometricPrompt,
 * plus AES-GCM encryption with a key held in the Android Keystore.
 */
public final class AppLockBridge {

    /**
     * The provider name is used both for the KeyStore lookup and for the KeyGenerator, so the
     * generated key is stored in, and later found in, the same Keystore.
     */
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Lookup and generation share this alias, so changing it makes key() create a new key, and
     * blobs made under the old key would then fail to decrypt.
     */
    private static final String ALIAS = "applock_v1";
    /**
     * decrypt assumes every blob starts with an IV of this many bytes, so it must equal the length
     * of the IV that encrypt's cipher produces.
     */
    private static final int IV_LEN = 12;

    private AppLockBridge() {}

    // ---- Keystore key --------------------------------------------------------

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Keystore has to be loaded, here with no parameters, before getEntry can read it.
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        // A missing entry, or one that is not a secret key, falls through to generating a new key.
        if (e instanceof KeyStore.SecretKeyEntry)
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();

        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The key is limited to GCM without padding, which matches the "AES/GCM/NoPadding"
        // transformation used by encrypt and decrypt.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return kg.generateKey();
    }

    /** AES-GCM encrypt -> [iv || ciphertext], or null on failure. */
    public static byte[] encrypt(byte[] plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one on each call, and getIV then
            // returns it so it can be stored with the output.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            // GCM appends a 16-byte tag. For example, 5 plaintext bytes give 5 + 16 = 21 bytes
            // here, and a 12 + 21 = 33 byte blob overall.
            byte[] ct = c.doFinal(plain);
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return out;
        } catch (Exception e) {
            // Any failure, including failing to create the key, yields null, so callers must check
            // for it.
            return null;
        }
    }

    /** Inverse of encrypt; null on failure. */
    public static byte[] decrypt(byte[] blob) {
        try {
            // A blob of 12 bytes or fewer holds no ciphertext. Blobs shorter than 12 + 16 bytes
            // get past this check, but then fail in doFinal and return null.
            if (blob == null || blob.length <= IV_LEN) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[IV_LEN];
            System.arraycopy(blob, 0, iv, 0, IV_LEN);
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // doFinal checks the tag, so a tampered blob, or one made under another key, throws
            // and returns null.
            return c.doFinal(blob, IV_LEN, blob.length - IV_LEN);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Biometric -----------------------------------------------------------

    /**
     * Biometric kind available for unlock:
     * 0 none, 1 fingerprint, 2 face, 3 iris,
     * 4 other (not exactly one biometric feature reported).
     */
    public static int biometricKind(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager bm = ctx.getSystemService(BiometricManager.class);
                if (bm == null) return 0;
                // Require biometric authentication (no device credential).
                int biometricOnly;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    biometricOnly = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.BIOMETRIC_WEAK);
                } else {
                    // API 29: canAuthenticate(int) is not available yet.
                    @SuppressWarnings("deprecation")
                    int legacy = bm.canAuthenticate();
                    biometricOnly = legacy;
                }
                // Any result other than success, such as no hardware or nothing enrolled, gives 0
                // before the hardware features are examined.
                if (biometricOnly != BiometricManager.BIOMETRIC_SUCCESS) return 0;

                PackageManager pm = ctx.getPackageManager();
                int fp = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ? 1 : 0;
                int face = pm.hasSystemFeature(PackageManager.FEATURE_FACE) ? 1 : 0;
                int iris = pm.hasSystemFeature(PackageManager.FEATURE_IRIS) ? 1 : 0;
                // fp+face+iris == exactly 1 ⟺ that one feature is ON and the other two are off.
                if (fp + face + iris != 1)
                    return 4;
                if (fp == 1) return 1;
                if (face == 1) return 2;
                return 3; // iris
            } else {
                @SuppressWarnings("deprecation")
                FingerprintManager fpm =
                        (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
                // Before API 29 only the fingerprint service is consulted, so this branch can only
                // give 1 or 0.
                if (fpm != null && fpm.isHardwareDetected() && fpm.hasEnrolledFingerprints())
                    return 1;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /** Show the BiometricPrompt; posts the result to native
     *  (1 = success, 0 = error/failure, 2 = dismissed by the user or cancelled). */
    public static void authenticate(Activity act, String title, String negative) {
        // The prompt is built and shown on the UI thread. Callers get nothing back directly and
        // must wait for nativeResult.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    final BiometricPrompt.Builder promptBuilder =
                        new BiometricPrompt.Builder(act).setTitle(title)
                            .setNegativeButton(negative, act.getMainExecutor(),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        // The negative button counts as a dismissal, so native
                                        // code can tell it apart from an error.
                                        nativeResult(2);
                                    }
                                });
                    // Setting the allowed authenticators needs API 30, so on API 29 the builder
                    // keeps its defaults.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        promptBuilder.setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.BIOMETRIC_WEAK);
                    final BiometricPrompt prompt = promptBuilder.build();
                    prompt.authenticate(new CancellationSignal(), act.getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                                    nativeResult(1);
                                }
                                // All other error codes map to 0. A single unrecognised attempt
                                // posts nothing, and the prompt stays open.
                                @Override public void onAuthenticationError(int code, CharSequence s) {
                                    // USER_CANCELED / CANCELED are reported as a dismiss
                                    nativeResult((code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                            || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) ? 2 : 0);
                                }
                            });
                } catch (Exception e) {
                    // If building or showing the prompt throws, 0 is reported so that native code
                    // still gets an answer.
                    nativeResult(0);
                }
            }
        });
    }

    /**
     * Implemented in native code, and called from callbacks running on the main executor.
     */
    private static native void nativeResult(int result);
}
