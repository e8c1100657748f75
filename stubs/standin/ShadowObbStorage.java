/*
 * Part of the Android host: Robolectric gives no expansion-file (OBB) folder, which every device
 * has, so this shadow answers Context.getObbDir with the app's folder under Android/obb on the
 * emulated external storage, as a device does.
 */
package standin;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowObbStorage extends ShadowContextImpl {
  @Implementation
  protected File getObbDir() {
    String packageName = ReflectionHelpers.callInstanceMethod(realContextImpl(), "getPackageName");
    File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
    obbDir.mkdirs();
    return obbDir;
  }

  private Object realContextImpl() {
    return ReflectionHelpers.getField(this, "realContextImpl");
  }
}
