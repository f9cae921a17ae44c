package com.evririo.nl.mobile.bamintict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The video player. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static final Uri VIDEO = Uri.parse("file:///data/files/video/intro.mp4");

    private VideoActivity play() {
        return Robolectric.buildActivity(VideoActivity.class, new Intent(Intent.ACTION_VIEW, VIDEO)).setup().get();
    }

    @Test
    public void playsTheFileOfTheIntent() {
        VideoActivity activity = play();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_videoview));
        assertEquals(VIDEO.toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnPreparedListener().onPrepared(null);
        assertNull(activity.findViewById(R.id.video_loading_view));
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingUriThrows() {
        Robolectric.buildActivity(VideoActivity.class, new Intent()).create();
    }

    @Test
    public void unsupportedStreamIsHandedToAnotherApp() {
        VideoActivity activity = play();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_videoview));
        assertTrue(video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(VIDEO, other.getData());
        assertTrue((other.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherErrorShowsDialogThatCloses() {
        VideoActivity activity = play();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_videoview));
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
