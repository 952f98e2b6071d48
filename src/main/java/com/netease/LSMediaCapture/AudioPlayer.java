package com.netease.LSMediaCapture;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioPlayer {
    private String path;

    CompletionListener listener;

    MediaPlayer player;

    private boolean looping;

    public AudioPlayer(String path, boolean looping){
        this.path = path;
        this.looping = looping;
    }

    public final boolean play(){
        // A null path returns false without creating a player.
        if (this.path == null) {
            return false;
        }
        this.player = new MediaPlayer();

        try {
            this.player.setDataSource(this.path);
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous; playback starts only in onPrepared.
            this.player.prepareAsync();
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer mp) {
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

            // While playing, an error rewinds. Otherwise play() builds a new player. Returning
            // false also triggers the completion listener.
            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public final boolean onError(MediaPlayer mp, int what, int extra) {
                    if (player != null && player.isPlaying()) {
                        player.seekTo(0);
                    } else {
                        play();
                    }
                    return false;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface CompletionListener {
        void onComplete();
    }
}
