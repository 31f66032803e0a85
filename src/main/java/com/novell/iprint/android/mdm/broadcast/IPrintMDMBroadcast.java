/*
 * Ties the MDM event receiver to an activity by registering it with the app-wide
 * LocalBroadcastManager for four MDM actions and removing it again. At most one receiver is held
 * per instance, and each register call replaces it with a new receiver bound to the given
 * activity.
 */
package com.novell.iprint.android.mdm.broadcast;

import android.app.Activity;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.novell.iprint.android.mdm.event.IPrintMDMEvent;

public class IPrintMDMBroadcast {

    private MDMEventBroadcastReceiver mdmEventBroadcastReceiver;

    /**
     * Registers the broadcast receiver
     *
     * @param activity activity with MDM Broadcast to be registered
     */
    public void register(Activity activity) {
        IntentFilter intentFilter = createIntentFilterForBroadcastReceiver();
        // Unregisters the receiver from an earlier call first, so one instance never leaves two
        // receivers listening and handling one event twice.
        if (mdmEventBroadcastReceiver != null) {
            unregister(activity);
        }
        mdmEventBroadcastReceiver = new MDMEventBroadcastReceiver(activity);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(activity.getApplicationContext());

        if (localBroadcastManager != null)
            localBroadcastManager.registerReceiver(mdmEventBroadcastReceiver, intentFilter);
    }

    /**
     * unregister broadcast receiver
     *
     * @param activity activity with MDM Broadcast to be un registered
     */
    public void unregister(Activity activity) {
        if (mdmEventBroadcastReceiver != null) {
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(activity.getApplicationContext());
            if (localBroadcastManager != null)
                localBroadcastManager.unregisterReceiver(mdmEventBroadcastReceiver);
            // Cleared so that a second unregister, or the next register, does nothing with the old
            // receiver.
            mdmEventBroadcastReceiver = null;
        }
    }

    private IntentFilter createIntentFilterForBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(IPrintMDMEvent.AUTH_FAILED);
        filter.addAction(IPrintMDMEvent.CERT_EXCEPTION);
        filter.addAction(IPrintMDMEvent.NEW_CONFIG_APPLIED);
        filter.addAction(IPrintMDMEvent.DEVICE_WIPED);
        return filter;
    }

}
