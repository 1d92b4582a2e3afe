/*
 * Runnable bound to one Audio314561 and one AudioItem that fills the activity's track info fields
 * from the item alone, refreshes its list and opens dialog 2.
 */
package com.tordenor.djsnakemagentariddimsong;

final class Audio314561_TrackInfoFallback implements Runnable
{
    final Audio314561 audio;
    final AudioItem item;

    Audio314561_TrackInfoFallback (Audio314561 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's title and description. Every other field is blanked
     * before the dialog is refreshed and shown.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.updateSeekBar();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        // Set before showDialog(2), in the same order the tag info callback uses when tags load.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
