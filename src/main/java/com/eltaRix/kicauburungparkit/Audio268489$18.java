package com.eltaRix.kicauburungparkit;

/**
 * Fallback that shows the info dialog using only the item's own title and description.
 */
final class Audio268489$18 implements Runnable {
  final Audio268489 this$0;
  final AudioItem val$item;

  Audio268489$18(Audio268489 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.gettingTrackItem = null;
    this$0.trackInfoScrollY = 0;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
