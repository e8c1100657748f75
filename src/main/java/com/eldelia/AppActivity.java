/*
 * Wires Play billing into the activity lifecycle. Billing starts after the parent's onCreate and
 * is released, together with the license check, before the parent's onDestroy.
 */
package com.eldelia;

import android.content.Intent;
import android.os.Bundle;

import com.eldelia.UtopiaGL.GooglePlay.UtopiaLicenseCheck;
import com.eldelia.UtopiaGL.GooglePlayBilling.GooglePlayBilling;
import com.eldelia.UtopiaGL.GooglePlayExpansion.GooglePlayExpansionActivity;

public class AppActivity extends GooglePlayExpansionActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GooglePlayBilling.init();
    }

    @Override
    protected void onDestroy()
    {
        GooglePlayBilling.free();
        UtopiaLicenseCheck.free();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Billing gets first look at each activity result; only results it reports as not handled
        // reach the parent.
        if(!GooglePlayBilling.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
