package com.eldelia.UtopiaGL;

import android.content.Intent;

/**
 * Used to consume events dispatched to a UtopiaActivity.
 */
public interface UtopiaLifecycleListener 
{
  public void onNewIntent(Intent intent);
  public void onPause();
  public void onResume();

}
