/*
 * Reports background-music completion as code 44, which the callback thread forwards to the
 * application as code 40.
 */
package com.netease.LSMediaCapture;

final class MixAudioCompletionListener implements AudioPlayer.CompletionListener {

    private final LiveStreamCapture owner;

    MixAudioCompletionListener(LiveStreamCapture capture) {
        this.owner = capture;
    }

    @Override
    public void onComplete() {
        LiveStreamCapture.postMessage(44, "Mix Audio Finished");
    }

}
