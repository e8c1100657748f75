/*
 * Stand-in for the Play Store's licensing service interface (Google's AIDL, served by no
 * registry): only what LicenseChecker calls, as a local binder interface.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {
  void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

  abstract class Stub extends Binder implements ILicensingService {
    static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

    protected Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static ILicensingService asInterface(IBinder binder) {
      // Remote binders give null, not a generated proxy.
      return binder == null ? null : (ILicensingService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
