/*
 * Implemented by the screen that ends an outstation trip; the static onDialogShown has an empty
 * body, so ConfirmDialog's call to it has no effect.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;

/**
 * Told when the outstation end dialog has taken the closing km reading (OutstationEndFragment
 * calls onTripEnd). Also holds the hook ConfirmDialog calls once a dialog is on screen.
 */
public interface TripEndListener {

    void onTripEnd();

    /**
     * Called by ConfirmDialog right after it shows a dialog. Nothing else needs to happen then.
     */
    static void onDialogShown(Context context) {
    }
}
