/*
 * Stand-in for the native engine's callbacks that live outside JNILib (not rebuilt here):
 * Robolectric shadows that record each call in Engine.
 */
package standin;

import com.eldelia.UtopiaGL.UtopiaActivity;
import com.eldelia.UtopiaGL.localytics.utLocalytics;
import com.eldelia.UtopiaGL.utSwipeGateView;
import com.eldelia.agegate.AgeGateUtopia;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * These shadows only record each callback and its arguments in Engine; none of them does the
 * engine's own work.
 */
public class ShadowEngineCallbacks {
  @Implements(AgeGateUtopia.class)
  public static class AgeGate {
    @Implementation protected static void utopiaCompleteAgeGate(boolean z) { Engine.call("utopiaCompleteAgeGate", z); }
  }

  @Implements(utSwipeGateView.class)
  public static class SwipeGate extends ShadowViewGroup {
    @Implementation protected static void utopiaCompleteSwipeGate(int id, boolean completed) { Engine.call("utopiaCompleteSwipeGate", id, completed); }
  }

  @Implements(UtopiaActivity.class)
  public static class Activity extends ShadowActivity {
    @Implementation protected static void utopiaHandleDeepLink(String deepLinkUrl) { Engine.call("utopiaHandleDeepLink", deepLinkUrl); }
  }

  @Implements(utLocalytics.class)
  public static class Localytics {
    @Implementation protected static void utopiaSetCustomerID(String customerID) { Engine.call("utopiaSetCustomerID", customerID); }
    @Implementation protected static void utopiaProcessCampaign(int campaignID, Map<String, String> campaignAttributes) { Engine.call("utopiaProcessCampaign", campaignID, campaignAttributes); }
  }
}
