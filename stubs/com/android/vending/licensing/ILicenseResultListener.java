/*
 * Stand-in for the Play Store's licence result listener interface (Google's AIDL, served by no
 * registry): only what LicenseChecker uses, as a local binder interface.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface {
  void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

  /**
   * Attaches no descriptor, unlike generated AIDL.
   */
  abstract class Stub extends Binder implements ILicenseResultListener {
    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
