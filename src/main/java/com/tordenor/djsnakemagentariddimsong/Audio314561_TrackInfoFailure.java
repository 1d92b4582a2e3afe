/*
 * Runnable bound to one Audio314561 that closes its dialog 3 and shows a long toast from the
 * unable_to_get_track_info string, using the activity itself as the toast's context.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.widget.Toast;

final class Audio314561_TrackInfoFailure implements Runnable
{
    final Audio314561 audio;

    Audio314561_TrackInfoFailure (Audio314561 audio)
    {
        this.audio = audio;
    }

    /**
     * Dismisses dialog 3 and tells the user the track info could not be fetched.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
