/* Stand-in for the Localytics SDK's InAppCampaign (not served by any registry): the message about to show. */
package com.localytics.android;

import java.util.Map;

public class InAppCampaign {
  private final Map<String, String> attributes;

  InAppCampaign(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public Map<String, String> getAttributes() { return attributes; }
}
