package com.eltaRix.kicauburungparkit;

/**
 * Fills the info fields from the fetched track info, then shows dialog 2 after closing the loading
 * dialog 3.
 */
final class Audio268489$17 implements TrackInfoCallback {
  final Audio268489 this$0;
  final AudioItem val$item;

  Audio268489$17(Audio268489 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.gettingTrackItem = null;
    this$0.trackInfoTitle = val$item.title;
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    // The fields must be set before showDialog, whose onPrepareDialog puts them in the dialog.
    this$0.showingTrackInfo = true;
    this$0.trackInfoScrollY = 0;
    this$0.showDialog(2);
  }
}
