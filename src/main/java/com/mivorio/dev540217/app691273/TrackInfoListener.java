package com.mivorio.dev540217.app691273;

/** Gets the tags an AssetInfoTask or StreamInfoTask read; null when the track has none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
