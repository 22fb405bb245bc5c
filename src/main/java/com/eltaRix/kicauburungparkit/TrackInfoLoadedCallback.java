/*
 * Shows fetched tags for an item in dialog 2. It removes dialog 3, clears the pending task and
 * item, and copies the item's title and description plus the tags into the activity's track-info
 * fields. It then opens the dialog at scroll 0.
 */
package com.eltaRix.kicauburungparkit;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio268489 activity;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio268489 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null info leaves artist, album and year blank rather than keeping an earlier track's
    // values.
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The fields must be set before showDialog, whose onPrepareDialog puts them in the dialog.
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
