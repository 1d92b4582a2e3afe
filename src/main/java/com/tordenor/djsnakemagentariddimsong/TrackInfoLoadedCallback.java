package com.tordenor.djsnakemagentariddimsong;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Audio314571 owner;
	final AudioItem item;
	TrackInfoLoadedCallback( Audio314571 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo ) {
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty, the same as TrackInfoFallback.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupAdapter();
		owner.showingTrackInfo = true;
		owner.updatePlaybackControls();
		owner.showDialog(2);
	}
}
