package com.eltaRix.kicauburungparkit;

import android.widget.Toast;

final class Audio268489$19 implements Runnable {
  final Audio268489 this$0;

  Audio268489$19(Audio268489 activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    // Closes the loading dialog before the failure toast so the two do not overlap.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
