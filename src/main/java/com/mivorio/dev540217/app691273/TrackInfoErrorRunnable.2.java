package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio214228 activity;

	TrackInfoErrorRunnable(Audio214228 audio214228)
	{
		activity = audio214228;
	}

	@Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
