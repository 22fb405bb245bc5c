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
    Audio268489.stopTrackInfoLoading(this$0);
    Audio268489.prepareTrackInfoDialog(this$0);
    // These are set after prepareTrackInfoDialog, whereas the callback version prepares the dialog
    // after setting them.
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audio268489.applyTrackInfo(this$0);
    this$0.trackInfoVisible = true;
    this$0.showDialog(2);
  }
}
