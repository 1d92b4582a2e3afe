/*
 * Receives artist, album and year from a finished task and shows them as track info on the owner,
 * closing dialog 3, rebuilding the adapter and opening dialog 2.
 */
package com.tordenor.djsnakemagentariddimsong;

final class TrackInfoLoadedCallback
implements TagInfoCallback {
	final Audio314571 owner;
	final AudioItem item;
	TrackInfoLoadedCallback( Audio314571 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskFinished( final String title, final String album, final String artist, final String year ) {
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		// Title and description come from the item; the shoutcast field is always cleared.
		owner.trackInfoTitle = item.title;
		// A null value leaves its field empty, the same as TrackInfoFallback.
		owner.trackInfoArtist = (artist != null) ? artist : "";
		owner.trackInfoAlbum = (album != null) ? album : "";
		owner.trackInfoYear = (year != null) ? year : "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupAdapter();
		owner.showingTrackInfo = true;
		owner.updateSeekBar();
		owner.showDialog(2);
	}
}
