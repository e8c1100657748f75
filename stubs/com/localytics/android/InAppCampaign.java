/* Stand-in for the Localytics SDK's InAppCampaign (not served by any registry): the message about to show. */
package com.localytics.android;

import java.util.Map;

public class InAppCampaign {
  private final String event;
  private final Map<String, String> attributes;

  InAppCampaign(String event, Map<String, String> attributes) {
    this.event = event;
    this.attributes = attributes;
  }

  public String getEvent() { return event; }
  public Map<String, String> getAttributes() { return attributes; }
}
