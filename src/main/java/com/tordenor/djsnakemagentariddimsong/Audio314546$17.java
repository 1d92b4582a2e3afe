package com.tordenor.djsnakemagentariddimsong;

final class Audio314546$17 implements TrackInfoCallback
{
    final Audio314546 audio;
    final AudioItem item;

    Audio314546$17 (Audio314546 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fields are set before updateTrackInfoDialog() so the dialog shows this item's values.
     */
    @Override
    public final void onTrackInfo (TrackInfo info)
    {
        audio.removeDialog(3);
        audio.interruptToastTimeout();
        audio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year so no values from a previous track remain.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDialog();
        // The flag is set before showDialog(2) so the orientation and dialog code see it.
        audio.showingTrackInfo = true;
        audio.determineScreenOrientation();
        audio.showDialog(2);
    }
}
