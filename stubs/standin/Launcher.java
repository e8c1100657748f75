/*
 * The start command's launcher: plays Android's and the native engine's part around the app, in
 * Robolectric. It registers the Play Store stand-ins, launches com.eldelia.AppActivity as the
 * launcher would, asks the billing stand-in for a price as the engine does, makes the two calls the engine makes (PreInitAndSetupGLView, checkLicense), lets
 * the main looper run, follows each activity the app starts, and prints what a user would see and
 * the calls the engine received. It is not a test and asserts nothing.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.eldelia.AppActivity;
import com.eldelia.UtopiaGL.GooglePlay.UtopiaLicenseCheck;
import com.eldelia.UtopiaGL.GooglePlay.UtopiaLicenseCheckFailureActivity;
import com.eldelia.UtopiaGL.GooglePlayBilling.GooglePlayBilling;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class Launcher {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Host.class);
    result.getFailures().forEach(failure -> System.out.println("launcher failed: " + failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Host {
    @Test
    public void launch() throws Exception {
      Engine.reset();
      BillingService.install(RuntimeEnvironment.getApplication());
      LicensingService.install(RuntimeEnvironment.getApplication());
      ReceiptServer.start();

      Activity front = Robolectric.buildActivity(AppActivity.class).setup().get();
      idle();
      System.out.println("launched: " + front.getLocalClassName());

      // The engine asks for its store prices once billing is set up.
      BillingService.addProduct("coins_100", "inapp", "100 coins", "£0.99", 990000, "GBP", null);
      GooglePlayBilling.addToRequestSKUDetailsProductsQueue("coins_100");
      GooglePlayBilling.requestSKUDetails();
      for (int i = 0; i < 500 && Engine.calls("utopiaRequestSKUDetailsComplete").isEmpty(); i++) {
        Thread.sleep(10);
        idle();
      }

      ((AppActivity) front).PreInitAndSetupGLView();
      idle();
      UtopiaLicenseCheck.checkLicense();
      idle();

      Intent next;
      while ((next = shadowOf(front).getNextStartedActivity()) != null) {
        if (!UtopiaLicenseCheckFailureActivity.class.getName().equals(next.getComponent().getClassName())) {
          System.out.println("started: " + next);
          continue;
        }
        front = Robolectric.buildActivity(UtopiaLicenseCheckFailureActivity.class, next).setup().get();
        idle();
      }
      System.out.println("in front: " + front.getClass().getSimpleName());
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("dialog title: " + shadowOf(dialog).getTitle());
        System.out.println("dialog message: " + shadowOf(dialog).getMessage());
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
          Button button = dialog.getButton(which);
          if (button != null && button.getVisibility() == android.view.View.VISIBLE && button.getText().length() > 0) {
            System.out.println("dialog button: " + button.getText());
          }
        }
      }
      System.out.println("engine calls:");
      for (Engine.Call call : Engine.calls()) {
        System.out.println("  " + call);
      }
    }

    private static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
