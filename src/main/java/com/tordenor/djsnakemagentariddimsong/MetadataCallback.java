package com.tordenor.djsnakemagentariddimsong;

/**
 * Passes Shoutcast metadata fetched for one item on to the owner.
 */
final class MetadataCallback
implements TrackInfoCallback {
	final Audio314571 owner;
	final AudioItem item;

	MetadataCallback( Audio314571 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskFinished( DownloadResult result ) {
		owner.showTrackInfo( item, result );
	}

	@Override
	public final void onError( String uri, int code ) {
		// Only codes -3 and -1 keep the failed uri on the owner. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastFailedUri = uri;
			break;
		}
	}
}
