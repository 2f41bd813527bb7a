package com.mivorio.dev540217.app691273;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (HtmlFetchTask, AssetInfoTask, StreamInfoTask), so a page
 * can keep whichever one runs in one field and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
