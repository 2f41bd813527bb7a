package com.mivorio.dev540217.app691273;

final class Audio214240_ResultListener implements HtmlFetchTask.ResultListener {
    final Audio214240 owner;
    final AudioItem item;

    Audio214240_ResultListener(final Audio214240 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onResult(final ShoutcastInfo _info) {
        owner.handleShoutcastInfo(item, _info);
    }

    @Override
    public final void onError(final String _info, final int type) {
        // Only error types -3 and -1 are stored in lastBadHtml for later display. Every other
        // type is ignored.
        switch (type) {
            case -3:
            case -1: {
                // remember the error for later display
                owner.lastBadHtml = _info;
                break;
            }
        }
    }
}
