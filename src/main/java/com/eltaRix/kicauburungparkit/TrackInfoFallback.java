/*
 * Opens dialog 2 when tags are unavailable. It removes dialog 3, clears the pending task and item,
 * resets the scroll, and fills the track-info fields from the item's own title and description.
 */
package com.eltaRix.kicauburungparkit;

final class TrackInfoFallback implements Runnable {
  final Audio268489 activity;
  final AudioItem item;

  TrackInfoFallback(Audio268489 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackItem = null;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    // The tag fields are blanked so they do not keep values from an earlier track.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
