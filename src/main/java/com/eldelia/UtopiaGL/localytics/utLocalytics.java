/*
 * Connects the native game layer to the Localytics SDK. init stores the customer-ID mode,
 * integrates the SDK, starts a background task that resolves a customer ID and gives it to
 * Localytics and to native code, marks the module active, refreshes inbox campaigns and registers
 * the singleton as a lifecycle listener. Every tagging, profile and marketing call is dropped
 * while the static _isActive flag is false, and the asynchronous callbacks check it again before
 * doing anything. Refreshed campaigns are cached in _campaigns and the unread ones are reported to
 * native code. showInboxWithKeyValue picks one campaign from that cache and shows it in a single
 * _campaignView container until hideMessage removes it.
 */
package com.eldelia.UtopiaGL.localytics;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.localytics.android.InboxCampaign;
import com.localytics.android.InboxDetailFragment;
import com.localytics.android.InboxRefreshListener;
import com.localytics.android.Localytics;
import com.eldelia.UtopiaGL.DeviceUtils;
import com.eldelia.UtopiaGL.DeviceUuidFactory;
import com.eldelia.UtopiaGL.HashMapWithDefaultValue;
import com.eldelia.UtopiaGL.UtopiaActivity;
import com.eldelia.UtopiaGL.UtopiaLifecycleListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class utLocalytics implements UtopiaLifecycleListener {

    //******************************************
    // Singleton
    //******************************************
    public static utLocalytics GetInstance()
    {
        // The instance is created on the first call and the same one is returned afterwards; init
        // registers it as the lifecycle listener.
        if (_instance == null)
        {
            _instance = new utLocalytics();
        }
        return _instance;
    }
    private static utLocalytics _instance;

    //******************************************
    // Init / Free
    //******************************************
    public static boolean init(boolean localyticsDebuggingEnabled, boolean isUsingSharedCustomerId) {
        // This is stored before the null-context check, so even an init that fails changes which
        // kind of ID the next AdvertisingIDTask resolves.
        _useSharedCustomerId = isUsingSharedCustomerId;

        if (UtopiaActivity.thiz == null) {
            UtopiaActivity.logError("Failed to init - null context");
            return false;
        }

        Localytics.integrate(UtopiaActivity.thiz.getApplicationContext());

        Localytics.setLoggingEnabled(localyticsDebuggingEnabled);
        Localytics.setMessagingListener(new utLocalyticsMessagingListener());

        // Get the advertising ID if available.  When done, it gets set as the customer ID with
        // the help of an async task.
        new AdvertisingIDTask().execute();

        // The flag must be true before refreshInboxCampaigns runs, because that method returns
        // early while the module is inactive; the ID task's onPostExecute also checks it.
        _isActive = true;
        refreshInboxCampaigns();

        // Resume is reported to Localytics right here, so the session starts without waiting for
        // the next onResume callback.
        Localytics.onActivityResume(UtopiaActivity.thiz);

        // just as an added precaution for now, to make sure we don't miss upload events from
        // some minor missed user path...
        UtopiaActivity.thiz.AddLifecycleListener(GetInstance());

        return true;
    }

    public static void free() {
        // Only the flag is cleared. Later calls become no-ops, and pending callbacks skip their
        // work, but the lifecycle listener stays registered and its callbacks check the flag too.
        _isActive = false;
    }

    //******************************************
    // Tag Events
    //******************************************
    public static void setEvent(String event)
    {
        if (_isActive) Localytics.tagEvent(event);
    }

    public static void setEvent(String event, String attribute, String value)
    {
        // This overload builds a one-entry map from the single pair and hands it to the map
        // overload, which does the active check.
        HashMap<String, String> attributeDictionary = new HashMap<String, String>();
        attributeDictionary.put(attribute, value);
        setEvent(event, attributeDictionary);
    }

    public static void setEvent(String event, HashMap<String, String> attributeDictionary)
    {
        if (_isActive) Localytics.tagEvent(event, attributeDictionary);
    }

    //******************************************
    // Profile
    //******************************************
    public static void setValueForProfileAttribute(String value, String attribute, int scope)
    {
        // _scopeMap turns the int scope into a Localytics scope: 0 gives APPLICATION and 1 gives
        // ORGANIZATION, and the map is built with ORGANIZATION as its default value.
        if (_isActive) Localytics.setProfileAttribute(attribute, value, _scopeMap.get(scope));
    }

    public static void setValueForProfileAttribute(int value, String attribute, int scope)
    {
        if (_isActive) Localytics.setProfileAttribute(attribute, value, _scopeMap.get(scope));
    }

    public static void addValuesToSetForProfileAttribute(String value, String attribute, int scope)
    {
        // The single value is wrapped in a one-element array because the SDK's set methods take
        // arrays.
        String[] valueArray = { value };

        if (_isActive) Localytics.addProfileAttributesToSet(attribute, valueArray, _scopeMap.get(scope));
    }

    public static void addValuesToSetForProfileAttribute(int value, String attribute, int scope)
    {
        // The int value widens to long so that the long[] overload of the SDK call is used.
        long[] valueArray = { value };
        if (_isActive) Localytics.addProfileAttributesToSet(attribute, valueArray, _scopeMap.get(scope));
    }

    public static void removeValuesFromSetForProfileAttribute(String value, String attribute, int scope)
    {
        String[] valueArray = { value };
        if (_isActive) Localytics.removeProfileAttributesFromSet(attribute, valueArray, _scopeMap.get(scope));
    }

    public static void incrementValueForProfileAttribute(int value, String attribute, int scope)
    {
        if (_isActive) Localytics.incrementProfileAttribute(attribute, value, _scopeMap.get(scope));
    }

    public static void decrementValueForProfileAttribute(int value, String attribute, int scope)
    {
        if (_isActive) Localytics.decrementProfileAttribute(attribute, value, _scopeMap.get(scope));
    }

    public static void deleteProfileForAttribute(String attribute, int scope)
    {
        if (_isActive) Localytics.deleteProfileAttribute(attribute, _scopeMap.get(scope));
    }

    //******************************************
    // Flow
    //******************************************
    public static void setScreen(String screenName)
    {
        if (_isActive) Localytics.tagScreen(screenName);
    }

    //******************************************
    // Marketing
    //******************************************
    public static void triggerInAppMessage(String event)
    {
        if (_isActive) Localytics.triggerInAppMessage(event);
    }

    public static void triggerInAppMessage(String event, String attribute, String value)
    {
        HashMap<String, String> attributeDictionary = new HashMap<String, String>();
        attributeDictionary.put(attribute, value);
        triggerInAppMessage(event, attributeDictionary);
    }

    public static void triggerInAppMessage(String event, HashMap<String, String> attributeDictionary)
    {
        if (_isActive) Localytics.triggerInAppMessage(event, attributeDictionary);
    }

    public static boolean showInboxWithKeyValue(String key, String value)
    {
        if (!_isActive) {
            UtopiaActivity.logError("showInboxWithKeyValue failed - Localytics not inited.");
            return false;
        }

        // The method returns false when key or value is null, when no refresh has filled the cache
        // yet, when the cache is empty, or when no campaign matches.
        if (key != null && value != null && _campaigns != null && _campaigns.size() > 0) {
            InboxCampaign selectedCampaign = null;
            for (InboxCampaign campaign : _campaigns) {
                for (Map.Entry<String, String> entry : campaign.getAttributes().entrySet()) {
                    // Key and value are both compared case-insensitively, so a request for key
                    // "Type" and value "SALE" matches a campaign attribute type=sale.
                    if (entry.getKey().equalsIgnoreCase(key) && entry.getValue().equalsIgnoreCase(value)) {
                        selectedCampaign = campaign;
                        break;
                    }
                }
                // the first matching campaign wins
                if (selectedCampaign != null) {
                    break;
                }
            }

            if (selectedCampaign != null) {

                // Right now if a campaign is visible we won't do anything.  This is similar to
                // how we prevented opening more than one web page at a time in other providers.
                if (_campaignView != null) {
                    // The container's id is the campaign id. Asking again for the campaign already
                    // on screen returns true without adding a second copy, while asking for a
                    // different campaign logs an error and returns false.
                    boolean result = _campaignView.getId() == selectedCampaign.getCampaignId();
                    if (!result) {
                        UtopiaActivity.logError(
                            "Inbox campaign " + _campaignView.getId() +
                            " already visible.");
                    }
                    return result;
                }

                final InboxDetailFragment fragment = InboxDetailFragment.newInstance(selectedCampaign);

                // create an empty RL as a container in which to add the inbox detail fragment, and
                // be ready to receive hardware back button clicks
                final LocalyticsInboxCampaignView campaignView = new LocalyticsInboxCampaignView(UtopiaActivity.thiz, (int)selectedCampaign.getCampaignId());
                // The field is set at once, before the UI runnable runs, so a second call right
                // after this one already sees a campaign as visible.
                _campaignView = campaignView;

                // get back on MT to add the fragment
                UtopiaActivity.thiz.runOnUiThread(new Runnable() {
                    // The runnable adds the fragment and the container only while this container
                    // is still the current one, so a hideMessage that runs before it cancels the
                    // display.
                    public void run() {
                        // The activity may have gone away, or hideMessage closed this campaign,
                        // before the runnable runs.
                        if (UtopiaActivity.thiz != null && _campaignView == campaignView) {
                            // The fragment is added under the container's id and tagged with that
                            // id as a string. A fragment commit runs asynchronously, so the
                            // container is in the GL layout by the time the transaction is carried
                            // out.
                            UtopiaActivity.thiz.getFragmentManager().beginTransaction().add(campaignView.getId(), fragment, Integer.toString(campaignView.getId())).commit();
                            UtopiaActivity.thiz.AddViewToGLViewLayout(campaignView);
                        }
                    }
                });

                return true;
            }
        }

        return false;
    }

    public static void hideMessage()
    {
        /*
         * Dismissing the InboxDetailFragment when opened with InboxDetailFragment.newInstance is
         * left up to the developer, so the container view is removed here.
         */
        if (_campaignView != null) {
            // Removing the container from the GL layout is the only step that takes the inbox
            // fragment off the screen.
            UtopiaActivity.thiz.RemoveViewFromGLViewLayout(_campaignView);
        }
        // The field is cleared even when it was already null. This also cancels a display still
        // waiting in showInboxWithKeyValue, because its identity check then fails.
        _campaignView = null;

        // right now we have not implemented a block to hide specific campaigns, we hide them all...
        Localytics.dismissCurrentInAppMessage();
    }

    public static boolean inboxMessagesSupported() {
        // Inbox display is only offered on API 21 (Lollipop) and newer; older devices get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return true;
    }

    public static void setCampaignAsRead(final int campaignId) {
        // Nothing happens while the module is inactive, and no error is logged.
        if (!_isActive) return;
        // looks up the campaign instance from the provided ID on a background thread
        new AsyncTask<Void, Void, List<InboxCampaign>>() {
            @Override
            protected List<InboxCampaign> doInBackground(Void... params) {
                // The whole campaign list is fetched off the main thread and searched by id
                // afterwards, in onPostExecute.
                return Localytics.getInboxCampaigns();
            }
            @Override protected void onPostExecute(List<InboxCampaign> campaigns) {
                // as we are doing this on a background thread, double-check we still have
                // the utLocalytics module alive (or re-inited)
                if (_isActive) {
                    // Every campaign whose id matches is marked read; an id with no match changes
                    // nothing.
                    for (InboxCampaign campaign : campaigns) {
                        if (campaign.getCampaignId() == campaignId) {
                            Localytics.setInboxCampaignRead(campaign, true);
                        }
                    }
                }
            }
        }.execute();
    }

    //******************************************
    // Your Organization
    //******************************************

    // YOU MUST DEFINE APPROPRIATE PROFILE DIMENSIONS AND EVENT DIMENSIONS IN YOUR LOCALYTICS DASHBOARD FIRST
    public static void setValueForDimension(String value, int dimension)
    {
        // While the module is inactive the value is dropped without an error.
        if (_isActive) Localytics.setCustomDimension(dimension, value);
    }

    public static String getValueForDimension(int dimension)
    {
        // An inactive module returns null here instead of asking the SDK.
        if (_isActive) return Localytics.getCustomDimension(dimension);

        return null;
    }

    public static void refreshInboxCampaigns() {
        // This does nothing before init succeeds or after free.
        if (!_isActive) return;

        Localytics.refreshInboxCampaigns(new InboxRefreshListener() {
            @Override public void localyticsRefreshedInboxCampaigns(List<InboxCampaign> inboxCampaigns) {

                // as we are doing this in a callback, double-check we still have the utLocalytics
                // module alive (or re-inited)
                if (_isActive) {
                    // Notify the utopia layer of every campaign that has not been read yet
                    for (InboxCampaign campaign : inboxCampaigns) {
                        // Read campaigns are not reported to native code, but they still go into
                        // the cache below.
                        if (!campaign.isRead()) {
                            utopiaProcessCampaign((int)campaign.getCampaignId(), campaign.getAttributes());
                        }
                    }

                    // The cache is replaced only after the reporting loop, and it keeps read
                    // campaigns too, so showInboxWithKeyValue can still find them.
                    _campaigns = inboxCampaigns;
                }
            }
        });
    }

    //******************************************
    // Lifecycle
    //******************************************
    static void onResume(Activity activity) {
        if (_isActive) {
            // Lifecycle events are forwarded only while the module is active.
            Localytics.onActivityResume(activity);
        }
    }

    static void onPause(Activity activity) {
        if (_isActive) {
            Localytics.onActivityPause(activity);
            // Queued data is uploaded on every pause while the module is active.
            Localytics.upload();
        }
    }

    static void onNewIntent(Activity activity, Intent intent) {
        if (_isActive) Localytics.onNewIntent(activity, intent);
    }

    //******************************************
    // UtopiaLifecycleListener
    //******************************************
    public void onResume() {
        // The instance listener methods forward to the static versions and pass the current
        // UtopiaActivity.
        onResume(UtopiaActivity.thiz);
    }
    public void onPause() {
        onPause(UtopiaActivity.thiz);
    }
    public void onNewIntent(Intent intent) {
        onNewIntent(UtopiaActivity.thiz, intent);
    }

    //******************************************
    // Native / JAVA
    //******************************************
    public static native void utopiaSetCustomerID(String customerID);
    /**
     * This hands a campaign's id and attributes to native code; refreshInboxCampaigns calls it
     * once for each unread campaign.
     */
    public static native void utopiaProcessCampaign(int campaignID, Map<String, String> campaignAttributes);

    //******************************************
    // Member Classes
    //******************************************
    private static class AdvertisingIDTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // If the advertising lookup returns no info, the empty string is passed on as the
            // customer ID.
            String adId = "";
            if (!_useSharedCustomerId) {
                // In non-shared mode the per-device UUID from GetNonSharedDeviceId is used; in
                // shared mode the Google advertising ID is used.
                adId = GetNonSharedDeviceId();
            } else {
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UtopiaActivity.thiz.getApplicationContext());
                    if (adInfo != null)
                        adId = adInfo.getId();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Each of the caught lookup failures falls back to DeviceUtils.GetDeviceID, so
                    // this branch still produces an ID.
                    adId = DeviceUtils.GetDeviceID();
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    e.printStackTrace();
                    adId = DeviceUtils.GetDeviceID();
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    e.printStackTrace();
                    adId = DeviceUtils.GetDeviceID();
                }
                catch (java.lang.NullPointerException e)
                {
                    e.printStackTrace();
                    adId = DeviceUtils.GetDeviceID();
                }
            }
            return adId;
        }

        @Override
        protected void onPostExecute(String adId) {
            // onPostExecute runs on the main thread after the lookup. If free ran in between, the
            // ID is not given to Localytics or to native code.
            if (_isActive) {
                Localytics.setCustomerId(adId);

                utopiaSetCustomerID(adId);
            }
        }
    }

    //******************************************
    // Member Variables
    //******************************************
    private static LocalyticsInboxCampaignView _campaignView;
    private static List<InboxCampaign> _campaigns;

    private static boolean _isActive = false;
    private static boolean _useSharedCustomerId = true;
    /**
     * The anonymous subclass fills the map in its instance initializer; the constructor argument
     * sets ORGANIZATION as its default value.
     */
    private static HashMapWithDefaultValue<Integer, Localytics.ProfileScope> _scopeMap = new HashMapWithDefaultValue<Integer, Localytics.ProfileScope>(Localytics.ProfileScope.ORGANIZATION){
        {{
            put(0, Localytics.ProfileScope.APPLICATION);
            put(1, Localytics.ProfileScope.ORGANIZATION);
        }}
    };

    /**
     * @return A unique identifier for the device that is not shared across device resets and wipes.
     */
    private static String GetNonSharedDeviceId()
    {
        DeviceUuidFactory uuidFactory = new DeviceUuidFactory(UtopiaActivity.thiz.getApplicationContext(), false);
        return uuidFactory.getDeviceUuid().toString();
    }
}
