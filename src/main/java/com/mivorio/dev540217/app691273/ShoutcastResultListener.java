package com.mivorio.dev540217.app691273;

final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {
    final Audio214215 owner;
    final AudioItem item;

    ShoutcastResultListener(Audio214215 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackInfo) {
        Audio214215.access$3100(owner, item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only error codes -1 and -3 keep the bad HTML on the owner. Every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = badHtml;
                break;
        }
    }
}
