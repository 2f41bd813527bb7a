package com.mivorio.dev540217.app691273;

final class Audio214214$16 implements HtmlFetchTask.ResultListener {
    final Audio214214 this$0;
    final AudioItem val$item;
    
    Audio214214$16(final Audio214214 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this$0.showShoutcastInfo(val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only status codes -3 and -1 keep their message. Every other code leaves it unset.
        switch (n) {
            case -3:
            case -1: {
                this$0.shoutcastMessage = s;
                break;
            }
            default:
                break;
        }
        this$0.showShoutcastInfo(val$item, ShoutcastInfo.empty());
    }
}
