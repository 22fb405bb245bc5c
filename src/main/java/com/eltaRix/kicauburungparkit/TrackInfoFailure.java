/*
 * Ends a failed track-info fetch by removing dialog 3 on the activity and showing a long error
 * toast.
 */
package com.eltaRix.kicauburungparkit;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
  final Audio268489 activity;

  TrackInfoFailure(Audio268489 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
