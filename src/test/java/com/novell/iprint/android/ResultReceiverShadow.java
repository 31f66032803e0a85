/*
 * Replaces ResultReceiver.send in Robolectric so that onReceiveResult is reached by reflection and
 * posted to the receiver's own Handler, not run on the caller's thread.
 */
package com.novell.iprint.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Delivers a result on the receiver's Handler, as Android does. Robolectric's own shadow calls
 * onReceiveResult on the sending thread, so the app's service threads would touch its views.
 * Set for all tests in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        // mHandler is the private field in which Android's ResultReceiver keeps the Handler given
        // to its constructor; it is null when none was given.
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler != null) {
            handler.post(deliver);
        } else {
            // With no Handler, delivery happens at once on the sending thread, which matches
            // Android's behaviour for a receiver built without one.
            deliver.run();
        }
    }
}
