/*
 * Plays the video at the launching intent's data URI full screen with a media controller, and
 * keeps the screen on while it plays. A loading spinner stays until the player is prepared. A
 * playback failure either hands the URI to another app or shows an error dialog that closes the
 * screen. The position is saved under "progress" and sought to on recreation before playback
 * starts. onWindowFocusChanged hides the system bars while the window has focus.
 */
package com.evririo.nl.mobile.bamintict;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private ProgressBar progressBar;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Without a URI there is nothing to play, so the activity fails at once instead of showing
        // an empty player.
        if (uri == null) {
            throw new IllegalArgumentException("Missing data uri. Should point to a valid video file.");
        }
        // keep screen on while showing video
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);
        videoView = (VideoView) findViewById(R.id.video_videoview);
        progressBar = (ProgressBar) findViewById(R.id.video_loading_view);
        // custom media controller which lets the back key close the activity
        mediaController = new MediaController(this, true) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else if(event.getAction() == KeyEvent.ACTION_UP) {
                        ((Activity)getContext()).onBackPressed();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Prepared fires when the video is ready to play. The listener unregisters itself,
                // removes the spinner from its parent and nulls the field so the spinner is not
                // touched again.
                videoView.setOnPreparedListener(null);
                ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                progressBar = null;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The detail code in extra picks the path. A malformed or unsupported stream is
                // passed to another app as an ACTION_VIEW intent and this screen finishes. Every
                // other error shows the standard video error dialog. Returning true marks the
                // error handled, so VideoView shows no dialog of its own.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        Intent intent = new Intent(Intent.ACTION_VIEW, VideoActivity.this.getIntent().getData());
                        // NO_HISTORY keeps the external player out of the back stack once the user
                        // leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        finish();
                        break;

                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    default:
                        new AlertDialog.Builder(VideoActivity.this)
                                .setTitle(android.R.string.VideoView_error_title)
                                .setMessage(android.R.string.VideoView_error_text_unknown)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        VideoActivity.this.finish();
                                    }
                                })
                                .show();
                        break;
                }
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // fix padding from inserts, otherwise mediacontroller is behind navigation bar
            videoView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // The system bar insets become the controller's padding so its buttons clear
                    // the navigation and status bars; consuming them stops them from being applied
                    // again further down.
                    mediaController.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);

        if (savedInstanceState != null) {
            // The position is in milliseconds, saved in onSaveInstanceState; seeking before
            // start() resumes where playback was before recreation, for example after a rotation.
            videoView.seekTo(savedInstanceState.getInt("progress"));
        }
        videoView.start();
        // show the MediaController once the VideoView has been laid out.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                mediaController.show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progress", videoView.getCurrentPosition());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // These layout flags are always set, so the content keeps drawing under the system bars
        // and does not jump when the bars appear or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // With focus, both bars are hidden in sticky immersive mode, where a swipe shows them only
        // briefly. Without focus, for example under the error dialog, the hide-navigation flag is
        // dropped so the navigation bar can return while the status bar stays hidden.
        if (hasFocus) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |               // hide navigationbar
                    View.SYSTEM_UI_FLAG_FULLSCREEN |                    // hide statusbar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
