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
    Audio268489.stopTrackInfoLoading(this$0);
    this$0.infoTitle = val$item.title;
    if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoGenre = info.genre;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    // The fields must be set before applyTrackInfo and showDialog so the dialog displays current
    // values.
    Audio268489.applyTrackInfo(this$0);
    this$0.trackInfoVisible = true;
    Audio268489.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
