/* Stand-in for the Localytics SDK's background upload task service (not served by any registry). */
package com.localytics.android;

import com.google.android.gms.gcm.GcmTaskService;

/**
 * Empty body: unlike the Localytics SDK's own service, no upload task runs here.
 */
public class UploadService extends GcmTaskService {
}
