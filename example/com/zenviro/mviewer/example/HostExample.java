package com.zenviro.mviewer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.zenviro.mviewer.AppLockBridge;
import com.zenviro.mviewer.ImeTuning;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtEditText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import standin.KeyboardStandIn;
import standin.KeystoreStandIn;
import standin.NativeSideStandIn;

/**
 * Does the Qt host's part for each job, as the app's native side would, and prints one line per
 * job. Properties: text (hello), sensors (fingerprint), title (Unlock), answer (success).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        // Added before the first encrypt, so that a provider named AndroidKeyStore exists when the
        // bridge asks for its key.
        Security.addProvider(new KeystoreStandIn());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();

        String text = System.getProperty("text", "hello");
        // The blob is a 12-byte IV, then the ciphertext, then a 16-byte tag, so the default
        // "hello" (5 bytes) gives 12 + 5 + 16 = 33 bytes.
        byte[] blob = AppLockBridge.encrypt(text.getBytes(StandardCharsets.UTF_8));
        System.out.println("encrypt(\"" + text + "\") -> " + blob.length + " bytes, IV || ciphertext+tag: "
                + HexFormat.of().formatHex(blob));
        byte[] plain = AppLockBridge.decrypt(blob);
        // Flips the low bit of the middle byte. For the 33-byte "hello" blob that is index 16, the
        // last ciphertext byte, so the tag check fails and decrypt returns null rather than
        // throwing.
        blob[blob.length / 2] ^= 1;
        byte[] tampered = AppLockBridge.decrypt(blob);
        System.out.println("decrypt(blob) -> \"" + new String(plain, StandardCharsets.UTF_8)
                + "\"; decrypt(blob with one byte flipped) -> " + (tampered == null ? "null" : "bytes"));

        String sensors = System.getProperty("sensors", "fingerprint");
        ShadowBiometricManager bm = Shadow.extract(act.getSystemService(BiometricManager.class));
        // An empty sensors property makes BiometricManager report that no authentication is
        // possible, and any other value makes it report that authentication is possible.
        bm.setCanAuthenticate(!sensors.isEmpty());
        // Empty items, as in "fingerprint,", are skipped and names are trimmed, so "face, iris"
        // works; an unknown name stops the run with an exception.
        for (String s : sensors.split(","))
            if (!s.isEmpty())
                shadowOf(act.getPackageManager()).setSystemFeature(switch (s.trim()) {
                    case "fingerprint" -> PackageManager.FEATURE_FINGERPRINT;
                    case "face" -> PackageManager.FEATURE_FACE;
                    case "iris" -> PackageManager.FEATURE_IRIS;
                    default -> throw new IllegalArgumentException("unknown sensor " + s);
                }, true);
        // As AppLockBridgeTest pins down, this prints 0 when authentication is unavailable, 1, 2
        // or 3 for a lone fingerprint, face or iris sensor, and 4 for more than one.
        System.out.println("biometricKind(sensors=\"" + sensors + "\") -> " + AppLockBridge.biometricKind(act));

        String title = System.getProperty("title", "Unlock");
        String answer = System.getProperty("answer", "success");
        AppLockBridge.authenticate(act, title, "Cancel");
        // Lets the main looper run whatever authenticate queued, so the prompt is up before it is
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            // The values success, cancel and fail map to the shadow's three answers. Any other
            // value is parsed as an error code and also reused as the message, so a non-number
            // throws NumberFormatException. A single fail posts nothing.
            if (answer.equals("success")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else if (answer.equals("cancel")) ShadowBiometricPrompt.cancelCurrentSession();
            else if (answer.equals("fail")) ShadowBiometricPrompt.failCurrentSessionOnce();
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(answer), answer);
        }
        // Idled again so that the answer's result has reached nativeResult before POSTED is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("authenticate(title=\"" + title + "\", answer=" + answer + ") -> native got "
                + NativeSideStandIn.POSTED);

        QtEditText field = new QtEditText(act);
        act.setContentView(field);
        shadowOf(act).setCurrentFocus(field);
        EditorInfo before = new EditorInfo();
        field.onCreateInputConnection(before);
        ImeTuning.noFullscreen(act);
        EditorInfo after = new EditorInfo();
        field.onCreateInputConnection(after);
        System.out.printf("noFullscreen(QtEditText, options 0x%x) -> keyboard read 0x%x, field's options after 0x%x%n",
                before.imeOptions, KeyboardStandIn.lastRead.imeOptions, after.imeOptions);
    }
}
