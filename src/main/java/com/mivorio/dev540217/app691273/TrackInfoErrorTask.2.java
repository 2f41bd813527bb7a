package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio214263 owner;
	
	TrackInfoErrorTask(Audio214263 owner) {
		
		this.owner = owner;
	}
		
	@Override
	public final void run() {
			
		// Close the busy dialog and tell the user that the track info
		// couldn't be fetched
		owner.removeDialog(3);
		// The busy dialog is removed first; no track fields are changed on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
