/* Stand-in for the Localytics SDK's InboxCampaign (not served by any registry): one inbox message. */
package com.localytics.android;

import java.util.Map;

public class InboxCampaign {
  private final long campaignId;
  private final String title;
  private final String body;
  private final Map<String, String> attributes;
  boolean read;

  public InboxCampaign(long campaignId, String title, String body, Map<String, String> attributes, boolean read) {
    this.campaignId = campaignId;
    this.title = title;
    this.body = body;
    this.attributes = attributes;
    this.read = read;
  }

  public long getCampaignId() { return campaignId; }
  public String getTitle() { return title; }
  public String getBody() { return body; }
  public Map<String, String> getAttributes() { return attributes; }
  public boolean isRead() { return read; }
}
