/*
 * Adapts a TrackInfoCallback to one Audio314561 and one AudioItem. A finished task hands its
 * DownloadResult to audio.showTrackInfo together with the item captured at construction, and an
 * error may record its message on audio.lastFailedUri.
 */
package com.tordenor.djsnakemagentariddimsong;

final class Audio314561_MetadataCallback implements TrackInfoCallback
{
    final Audio314561 audio;
    final AudioItem item;

    Audio314561_MetadataCallback (Audio314561 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Forwards metadata for the item this callback was created for.
     */
    @Override
    public final void onTaskFinished (DownloadResult metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Nothing else happens on error: no dialog is removed here and no toast is shown.
     */
    @Override
    public final void onError (String message, int code)
    {
        // Only codes -3 and -1 store the message in lastFailedUri. Other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
            {
                audio.lastFailedUri = message;
                break;
            }
            default:
                break;
        }
    }
}
