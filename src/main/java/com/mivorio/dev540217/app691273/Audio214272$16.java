/*
 * Result listener tied to one AudioItem: Shoutcast info is passed to the owning Audio214272's
 * updateTrackFromShoutcastInfo for that item, and errors of message type -3 or -1 store the
 * message in htmlResult.
 */
package com.mivorio.dev540217.app691273;

final class Audio214272$16 implements ShoutcastInfoLoader.ResultListener {
  final Audio214272 this$0;

  Audio214272$16(Audio214272 this$0, AudioItem val$track) {
    super();
    this.this$0 = this$0;
    item = val$track;
  }

  final AudioItem item;

  @Override
  public final void onInfo(ShoutcastInfo info) {
    this$0.updateTrackFromShoutcastInfo(item, info);
  }

  @Override
  public final void onError(String message, int messageType) {
    switch (messageType) {
      case -3:
      // Any other message type is ignored, so htmlResult keeps its previous value.
      case -1:
      {
        this$0.htmlResult = message;
        break;
      }
    }
  }
}
