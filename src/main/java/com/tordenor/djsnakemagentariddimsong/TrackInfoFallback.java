/*
 * Shows track info built from the item alone: title and description come from the item, the other
 * info fields are blanked, and dialog 3 gives way to dialog 2 once the adapter is rebuilt.
 */
package com.tordenor.djsnakemagentariddimsong;

final class TrackInfoFallback
implements Runnable {
	final Audio314571 owner;
	final AudioItem item;

	TrackInfoFallback( Audio314571 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
