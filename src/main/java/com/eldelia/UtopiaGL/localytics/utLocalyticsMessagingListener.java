package com.eldelia.UtopiaGL.localytics;

import android.support.annotation.NonNull;
import android.view.View;

import com.localytics.android.InAppCampaign;
import com.localytics.android.InAppConfiguration;
import com.localytics.android.MessagingListenerV2Adapter;

import java.util.Map;

class utLocalyticsMessagingListener extends MessagingListenerV2Adapter {

    /**
     * Called when an in-app message is about to be displayed.
     *
     * @param campaign {@link com.localytics.android.InAppCampaign InAppCampaign} containing information about the
     *                                                                                    in-app that is about to be rendered.
     * @return The unmodified InAppConfiguration object, or an altered InAppConfiguration in order to dynamically change settings.
     * @param configuration Contains configuration information about the in-app message that is about to be rendered.
     */
    @Override
    @NonNull
    public InAppConfiguration localyticsWillDisplayInAppMessage(@NonNull InAppCampaign campaign, @NonNull InAppConfiguration configuration) {
        //Hide the close button if the close button attribute exists
        for (Map.Entry<String, String> entry : campaign.getAttributes().entrySet()) {
            // Both name and value are matched case-insensitively, so "TRUE" also hides the button.
            // All other attributes are ignored.
            if (entry.getKey().equalsIgnoreCase("hide_close_button") && entry.getValue().equalsIgnoreCase("true")) {
                configuration.setDismissButtonVisibility(View.GONE);
            }
        }
        // The configuration is returned whether or not it was changed. The @NonNull contract
        // requires it.
        return configuration;
    }
}
