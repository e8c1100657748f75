/*
 * Stand-in for the Play Store's licensing service (not rebuilt here): a local binder that always
 * refuses. It signs its answers with a key pair it makes in memory when it starts and never
 * stores; the engine stand-in's Google public key is that pair's public half. A test may choose
 * which refusal it gives, never a licensed answer.
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.robolectric.Shadows;

public class LicensingService extends ILicensingService.Stub {
  /** The refusals this service can give, with the response code each sends. */
  public enum Refusal {
    NOT_LICENSED(0x1),
    SERVER_FAILURE(0x4),
    CONTACTING_SERVER(0x101),
    /** A forged licensed claim: its data was altered after signing, so it fails verification. */
    TAMPERED(0x0);

    final int code;

    Refusal(int code) {
      this.code = code;
    }
  }

  static final KeyPair KEYS = newKeyPair();
  private static volatile Refusal refusal = Refusal.NOT_LICENSED;

  /** A signing key pair made in memory, never stored. */
  static KeyPair newKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The public half of the signing key, as the app is given it. */
  public static String publicKey() {
    return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
  }

  public static void refuseWith(Refusal r) {
    refusal = r;
  }

  /** Registers this service where the app binds the licensing service. */
  public static void install(Context context) {
    refusal = Refusal.NOT_LICENSED;
    Intent intent = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
    Shadows.shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName("com.android.vending", "LicensingService"), new LicensingService());
  }

  @Override
  public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
    Refusal answer = refusal;
    try {
      if (answer == Refusal.CONTACTING_SERVER) {
        listener.verifyLicense(answer.code, null, null);
        return;
      }
      int signedCode = answer == Refusal.TAMPERED ? Refusal.NOT_LICENSED.code : answer.code;
      // The version code is always 1 and the user id always "user" here, where the Play Store's
      // response carries the app's installed version code and the user's id.
      String data = signedCode + "|" + nonce + "|" + packageName + "|1|user|" + System.currentTimeMillis();
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(KEYS.getPrivate());
      signer.update(data.getBytes(StandardCharsets.UTF_8));
      String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
      if (answer == Refusal.TAMPERED) {
        data = answer.code + data.substring(data.indexOf('|'));
      }
      listener.verifyLicense(answer.code, data, signature);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
