package com.eltaRix.kicauburungparkit;

/**
 * Receives the metadata result for one track and forwards it to the activity.
 */
final class Audio268489$16 implements MetadataTask.LoadCallback {
  final Audio268489 this$0;
  final AudioItem val$item;

  Audio268489$16(Audio268489 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata) {
    this$0.showTrackInfo(val$item, metadata);
  }

  @Override
  public final void onError(String message, int code) {
    // Only error codes -3 and -1 keep the message
    switch (code) {
      // All other error codes are dropped, so lastBadHtml keeps its previous value for them.
      case -3:
      case -1:
        this$0.lastBadHtml = message;
        break;
      default:
        break;
    }
  }
}
