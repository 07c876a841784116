/*
 * Posted when dialog 3 is prepared without a pending item: closes that progress dialog and toasts
 * that track info is unavailable.
 */
package com.ellavo.topnadaderingnokia;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {

    final Audio265403 owner;

    TrackInfoMissingRunnable(Audio265403 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
