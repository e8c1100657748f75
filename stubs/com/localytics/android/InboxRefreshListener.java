/* Stand-in for the Localytics SDK's InboxRefreshListener (not served by any registry). */
package com.localytics.android;

import java.util.List;

public interface InboxRefreshListener {
  void localyticsRefreshedInboxCampaigns(List<InboxCampaign> campaigns);
}
