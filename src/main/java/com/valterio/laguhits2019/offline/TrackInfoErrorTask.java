/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be retrieved;
 * trackInfoTask and pendingItem are left unchanged.
 */
package com.valterio.laguhits2019.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio626951 owner;
	
	TrackInfoErrorTask(Audio626951 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
