package com.eltaRix.kicauburungparkit;

/**
 * Receives the metadata result for one track and forwards it to the activity.
 */
final class TrackMetadataCallback implements MetadataTask.LoadCallback {
  final Audio268489 activity;
  final AudioItem item;

  TrackMetadataCallback(Audio268489 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata) {
    // The result goes out with the item the fetch was started for.
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code) {
    // Only error codes -3 and -1 keep the message
    switch (code) {
      // All other error codes are dropped, so lastBadHtml keeps its previous value for them.
      case -3:
      case -1:
        this.activity.lastBadHtml = message;
        break;
      default:
        break;
    }
  }
}
