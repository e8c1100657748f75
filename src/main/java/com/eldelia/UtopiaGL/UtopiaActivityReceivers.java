package com.eldelia.UtopiaGL;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 
 * Methods used by the topmost activity in the app to register and unregister the appropriate
 * generic 'receivers', and responders to their respective events.
 */
class UtopiaActivityReceivers {

	/**
	 * Receivers are static, so only one of each exists per process; a second register call only
	 * logs.
	 */
	private static BroadcastReceiver _screenLockReceiver;
	/**
	 * Set when the screen comes on while the keyguard is up; USER_PRESENT then resumes the GL view
	 * and clears it.
	 */
	private static boolean _screenWasLocked = false;
	  
	private static BroadcastReceiver _networkAvailabilityReceiver;	
	
	//A static class that will be used for the intent receiver which is notified on loss of network connectivity.
	private static class NetworkAvailabilityReceiver extends BroadcastReceiver
	{
	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );
	    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

	    // Wifi counts as wifi only; internet availability is reported only in the non-wifi branch,
	    // so the engine's internet flag is left as it was while on wifi.
	    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
	    {
	      UtopiaActivity.logDebug("-- wifi available");
	      JNILib.utopiaSetWifiAvailable(true);
	    }
	    else
	    {
	      UtopiaActivity.logDebug("-- wifi NOT available");
	      JNILib.utopiaSetWifiAvailable(false);
	      
	      // A null netInfo means no active network and is reported as unavailable.
	      if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET || netInfo.getType() == ConnectivityManager.TYPE_MOBILE) )
	      {
	        UtopiaActivity.logDebug("-- ethernet/mobile internet available");
	        JNILib.utopiaSetInternetAvailable(true);
	      }
	      else
	      {
	        UtopiaActivity.logDebug("-- ethernet/mobile internet NOT available");
	        JNILib.utopiaSetInternetAvailable(false);
	      }
	    }
	  }
	}
	
	// -------------------------------------------- Network Availability ---------------------------------
	
	static void RegisterNetworkAvailabilityReceiver(Context context)
	{
    // Do an initial poll to query what network is available, which may be unavailable for a period of
    // time before the receiver says it is available.  Please note, wifi adapter may say it's available
    // to the operating system before wifi is receiving packets.
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );
    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

    boolean isWifiAvailable = netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    UtopiaActivity.logDebug("-- wifi available: " + isWifiAvailable);
    JNILib.utopiaSetWifiAvailable(isWifiAvailable);
    
    // Mirrors the receiver: the internet flag is only pushed when wifi is not active.
    if (!isWifiAvailable)
    {
      boolean isEthernetAvailable = netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET || netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
      UtopiaActivity.logDebug("-- ethernet/mobile internet available: " + isEthernetAvailable);
      JNILib.utopiaSetInternetAvailable(isEthernetAvailable);
    }
	  
    // Register to recieve network change events
	  if (_networkAvailabilityReceiver == null)
	  {
	    IntentFilter intentNetworkFilter = new IntentFilter();
	    intentNetworkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    _networkAvailabilityReceiver = new NetworkAvailabilityReceiver();
	    context.registerReceiver(_networkAvailabilityReceiver,  intentNetworkFilter);
	  }
	  else
	  {
	    UtopiaActivity.logError("RegisterNetworkAvailabilityReceiver - _networkAvailabilityReceiver already exists.");
	  }
	}
	
	static void UnregisterNetworkAvailabilityReceiver(Context context)
	{
	  if (_networkAvailabilityReceiver != null)
	  {
	    // Clearing the field afterwards lets a later register call create a fresh receiver.
	    context.unregisterReceiver(_networkAvailabilityReceiver);
	    _networkAvailabilityReceiver = null;
	  }
	  else
	  {
	    UtopiaActivity.logError("UnregisterNetworkAvailabilityReceiver - called when _networkAvailabilityReceiver null.");
	  }
	}
	//--------------------------------------------- end NetworkAvailability --- NetworkAvailabilityRegistration -----
	
	//--------------------------------------------------- ScreenLock -------------------------------------------------
    //A static class that will be used for the intent receiver which is notified on screen lock/unlock.
  private static class ScreenLockReceiver extends BroadcastReceiver
	{

    @Override
    public void onReceive(Context context, Intent intent)
    {
      //Note: Doesn't get OFF event when open and use back button
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
      {
      	// Set an internal flag.
        UtopiaActivity.SetScreenWasOff(true);
      }
        
      if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
      {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // If the keyguard is up, resuming waits for USER_PRESENT, so the GL view is not resumed
        // behind the lock screen.
        if (mKeyguardManager.inKeyguardRestrictedInputMode())
        {
          // Screen turned on and device is locked
          _screenWasLocked = true;
        }
        else
        {
          // Screen was turned on, but if we were on the lock screen, we wish "USER_PRESENT to handle it.
          if(UtopiaActivity.thiz != null)
            UtopiaActivity.thiz.ResumeGLView();

          _screenWasLocked = false;
        }
      }

      // Note: "This is a protected intent that can only be sent by the system. Always sent after ACTION_USER_UNLOCKED.
      // Receiving this intent is special behavior, given that we appreciate the activity being resumed.
      if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
      {
        // USER_PRESENT resumes only when the screen came on locked; otherwise SCREEN_ON has
        // already resumed, and this avoids a second resume.
        if (_screenWasLocked)
        {
          // Screen unlocked
          if (UtopiaActivity.thiz != null)
            UtopiaActivity.thiz.ResumeGLView();

          _screenWasLocked = false;
        }
      }
    }
  }
  
  static void RegisterScreenLockReceiver(Context context)
  {
    if (_screenLockReceiver == null)
    {
      // All three actions share one receiver, which dispatches on the action string.
      IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
      // Any reason to use these rather than ACTION_USER_PRESENT? I'm not sure.
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);

      _screenLockReceiver = new ScreenLockReceiver();
      context.registerReceiver(_screenLockReceiver, filter);
    }
    else
    {
      UtopiaActivity.logError("RegisterScreenLockReceiver - _screenLockReceiver already exists.");
    }
  }
  
  static void UnregisterScreenLockReceiver(Context context)
  {
    if (_screenLockReceiver != null)
    {
    	// Discard the ScreenLockReceiver.
      context.unregisterReceiver(_screenLockReceiver);
      _screenLockReceiver = null;
    }
    else
    {
      UtopiaActivity.logError("UnregisterScreenLockReceiver - called when _screenLockReceiver null.");
    }
  }
  //------------------------------------------------- end ScreenLock ----- ScreenLockReceiver ---------------------------
  
}
