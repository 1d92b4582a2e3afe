/*
 * TagInfoCallback for one item: once tag reading finishes, it closes dialog 3 and stops the
 * refresh animation. It then copies the reported artist, album and year, with the item's title and
 * description, into the track info fields of Audio314561 and opens dialog 2.
 */
package com.tordenor.djsnakemagentariddimsong;

final class Audio314561_TrackInfoLoadedCallback implements TagInfoCallback
{
    final Audio314561 audio;
    final AudioItem item;

    Audio314561_TrackInfoLoadedCallback (Audio314561 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fields are set before refreshList() so the dialog shows this item's values.
     */
    @Override
    public final void onTaskFinished (String title, String album, String artist, String year)
    {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        // The title always comes from the item; the title argument is never read.
        audio.trackInfoTitle = item.title;
        // A null value blanks its field so no values from a previous track remain.
        audio.trackInfoArtist = (artist != null) ? artist : "";
        audio.trackInfoAlbum = (album != null) ? album : "";
        audio.trackInfoYear = (year != null) ? year : "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        // The flag is set before showDialog(2) so the orientation and dialog code see it.
        audio.showingTrackInfo = true;
        audio.updateSeekBar();
        audio.showDialog(2);
    }
}
