/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.widget.Toast;

final class TrackInfoFailure
implements Runnable {
	final Audio314571 owner;

	TrackInfoFailure( Audio314571 owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
