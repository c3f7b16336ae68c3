package com.dalneno.telecom.exoplayer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.dalneno.telecom.exoplayer.PlayerSettings;
import com.dalneno.telecom.exoplayer.ui.AutosizeTexture;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one video player (also reached as ExoPlayerManager and PlayerManager). The player is
 * made on first use and again after release(). Progress is reported in milliseconds every half
 * second while a video plays.
 */
public class VideoPlayer {

    public interface OnProgressListener {
        void onProgress(int currentTime, int totalTime);
    }

    public interface OnPlayStateListener {
        void onStop();

        void onPrepared(MediaPlayer mp);

        void onBufferingStart(MediaPlayer mp);

        void onBufferingEnd(MediaPlayer mp);

        void onCompletion(MediaPlayer mp);
    }

    private static final int PROGRESS_INTERVAL = 500;

    private static VideoPlayer instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CustomExoPlayer player;
    private String currentUrl;
    private boolean prepared;
    private boolean buffering;
    private final List<OnProgressListener> progressListeners = new ArrayList<>();
    private OnPlayStateListener playStateListener;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            SimpleExoPlayer exoPlayer = player.getExoPlayer();
            long duration = exoPlayer.getDuration();
            if (duration > 0) {
                for (OnProgressListener listener : new ArrayList<>(progressListeners)) {
                    listener.onProgress((int) exoPlayer.getCurrentPosition(), (int) duration);
                }
            }
            if (exoPlayer.isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private final Player.Listener stateListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            OnPlayStateListener listener = playStateListener;
            if (state == Player.STATE_READY) {
                if (!prepared) {
                    prepared = true;
                    if (listener != null) {
                        listener.onPrepared(player);
                    }
                } else if (buffering && listener != null) {
                    listener.onBufferingEnd(player);
                }
                buffering = false;
            } else if (state == Player.STATE_BUFFERING) {
                buffering = true;
                if (prepared && listener != null) {
                    listener.onBufferingStart(player);
                }
            } else if (state == Player.STATE_ENDED) {
                if (listener != null) {
                    listener.onCompletion(player);
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            handler.removeCallbacks(progressRunnable);
            if (isPlaying) {
                handler.post(progressRunnable);
            }
        }
    };

    private VideoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized VideoPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new VideoPlayer(context);
        }
        if (instance.player == null) {
            instance.createPlayer();
        }
        return instance;
    }

    private void createPlayer() {
        player = new CustomExoPlayer(context);
        player.getExoPlayer().addListener(stateListener);
        player.getExoPlayer().setVolume(PlayerSettings.isVolumeEnabled(context) ? 1f : 0f);
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Plays url (a link or a local path) on texture, from seekPosition ms. autoPlay starts it as
     * soon as it is ready, repeat starts it again at its end.
     */
    public void play(String url, AutosizeTexture texture, boolean autoPlay, boolean repeat, int seekPosition) {
        SimpleExoPlayer exoPlayer = player.getExoPlayer();
        currentUrl = url;
        prepared = false;
        buffering = false;
        exoPlayer.setVideoTextureView(texture);
        exoPlayer.setRepeatMode(repeat ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        exoPlayer.setMediaItem(MediaItem.fromUri(url), seekPosition);
        exoPlayer.setPlayWhenReady(autoPlay);
        exoPlayer.prepare();
    }

    public void play() {
        if (player != null) {
            player.getExoPlayer().play();
        }
    }

    public void pause() {
        if (player != null) {
            player.getExoPlayer().pause();
        }
    }

    public boolean isPlaying() {
        return player != null && player.getExoPlayer().isPlaying();
    }

    public void stop() {
        if (player != null) {
            player.getExoPlayer().stop();
            if (playStateListener != null) {
                playStateListener.onStop();
            }
        }
    }

    /**
     * Frees the player and forgets its listeners and video; the next getInstance makes a new one.
     */
    public void release() {
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        currentUrl = null;
        progressListeners.clear();
        playStateListener = null;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        progressListeners.clear();
        if (listener != null) {
            progressListeners.add(listener);
        }
    }

    public void addProgressListener(OnProgressListener listener) {
        progressListeners.add(listener);
    }

    public void setOnPlayStateListener(OnPlayStateListener listener) {
        playStateListener = listener;
    }

    public void addVideoListener(VideoListener listener) {
        player.getExoPlayer().addVideoListener(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        if (player != null) {
            player.getExoPlayer().removeVideoListener(listener);
        }
    }
}
