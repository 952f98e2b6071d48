package com.netease.LSMediaCapture;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioPlayer {
    private String path;

    CompletionListener listener;

    MediaPlayer player;

    private boolean looping;

    private boolean prepared;

    public AudioPlayer(String path, boolean looping){
        this.path = path;
        this.looping = looping;
    }

    public final boolean play(){
        // A null path returns false without creating a player.
        if (this.path == null) {
            return false;
        }
        // A player that this replaces, as the error handler's retry does, is released first.
        if (this.player != null) {
            this.player.release();
        }
        this.player = new MediaPlayer();
        this.prepared = false;

        try {
            this.player.setDataSource(this.path);
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous; playback starts only in onPrepared.
            this.player.prepareAsync();
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    player.start();
                }
            });

            this.player.setLooping(looping);

            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });

            // While playing, an error rewinds. Otherwise play() builds a new player, but only for
            // a player that had prepared: a file or stream that fails before that would fail
            // again. Returning false also triggers the completion listener.
            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public final boolean onError(MediaPlayer mp, int what, int extra) {
                    if (player != null && player.isPlaying()) {
                        player.seekTo(0);
                    } else if (prepared) {
                        play();
                    }
                    return false;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.player.release();
            this.player = null;
            return false;
        }
    }

    public interface CompletionListener {
        void onComplete();
    }
}
