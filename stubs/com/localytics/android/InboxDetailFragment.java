/* Stand-in for the Localytics SDK's InboxDetailFragment (not served by any registry): shows a campaign's title and body. */
package com.localytics.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InboxDetailFragment extends Fragment {
  private InboxCampaign campaign;

  public static InboxDetailFragment newInstance(InboxCampaign campaign) {
    InboxDetailFragment fragment = new InboxDetailFragment();
    fragment.campaign = campaign;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Draws the title and body as plain text views, whereas the SDK's own fragment shows the
    // campaign's creative instead.
    LinearLayout layout = new LinearLayout(inflater.getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(0xFFFFFFFF);
    for (String text : new String[] { campaign.getTitle(), campaign.getBody() }) {
      TextView view = new TextView(inflater.getContext());
      view.setTextColor(0xFF000000);
      view.setText(text);
      layout.addView(view);
    }
    return layout;
  }
}
