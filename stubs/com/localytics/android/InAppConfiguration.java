/* Stand-in for the Localytics SDK's InAppConfiguration (not served by any registry): how an in-app message shows. */
package com.localytics.android;

import android.view.View;

public class InAppConfiguration {
  private int dismissButtonVisibility = View.VISIBLE;

  public void setDismissButtonVisibility(int visibility) { dismissButtonVisibility = visibility; }
  public int getDismissButtonVisibility() { return dismissButtonVisibility; }
}
