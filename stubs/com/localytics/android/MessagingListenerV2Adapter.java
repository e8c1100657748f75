/* Stand-in for the Localytics SDK's MessagingListenerV2Adapter (not served by any registry). */
package com.localytics.android;

public class MessagingListenerV2Adapter {
  public InAppConfiguration localyticsWillDisplayInAppMessage(InAppCampaign campaign, InAppConfiguration configuration) {
    return configuration;
  }
}
