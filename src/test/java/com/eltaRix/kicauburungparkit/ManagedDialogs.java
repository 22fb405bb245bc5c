package com.eltaRix.kicauburungparkit;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host: Robolectric's activity keeps dialogs of its own, which removeDialog does not
 * dismiss, onPrepareDialog sees only once and recreation loses; this runs Android's own managed
 * dialogs instead. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(final int id, final Bundle args) {
        // Goes through Activity's managed dialogs, which call onCreateDialog and onPrepareDialog
        // as on a device.
        return reflector(ActivityDialogs.class, this.realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(final int id) {
        reflector(ActivityDialogs.class, this.realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(final int id) {
        // removeDialog dismisses and forgets the dialog, so the next showDialog creates it anew.
        reflector(ActivityDialogs.class, this.realActivity).removeDialog(id);
    }
}
