package com.eldelia.UtopiaGL.localytics;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.eldelia.UtopiaGL.UtopiaActivity;

/**
 * Empty view necessary to receive back button callbacks in the GL activity.
 * Without it, we can only get callbacks in the base activity, which have
 * an InboxDetailFragment on top, not us, not the Utopia GL activity.
 * This class allows the Utopia GL activity to be a parent of the campaign
 * layout view for which we add the InboxDetailFragment.
 *
 */
class LocalyticsInboxCampaignView extends RelativeLayout {


    public LocalyticsInboxCampaignView(Context context, int id) {
        super(context);

        // Fills its parent so the dimmed backdrop covers the whole GL view.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The id is the campaign ID. The inbox fragment is added into this view by that id, so it
        // must be unique in the layout.
        setId(id);
        // The colour is black with alpha 0xb3 (about 70%), dimming the game behind the inbox
        // detail.
        setBackgroundColor(0xb3000000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        UtopiaActivity.logError("onKeyDown in LocalyticsInboxCampaignView!!");
        return super.onKeyDown(keyCode, event);
    }

}
