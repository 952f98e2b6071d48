package com.netease.LSMediaCapture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import com.netease.LSMediaCapture.util.ByteQueue;

/**
 * Records PCM on this thread and writes it into byteQueue; AudioProcessThread drains the queue
 * into native processing. As a Thread, each instance can be started only once.
 */
public final class AudioCapture extends Thread {
    int sampleRate = 44100;

    int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private int bufferSize;
    int bitRate = 64000;

    private int minBufferSize = 2048;

    int initMode = 0;

    /**
     * Receives lifecycle and error notifications of the audio capture.
     */
    AudioEventHandler eventHandler;

    /**
     * This flag is used to indicate whether the recording is in progress.
     */
    boolean recording = false;

    /**
     * This flag is used to configure (enable/disable) if the audio input
     * stream should be pre-processed.
     */
    boolean useProcessing = false;

    /**
     * This buffer will be used for pre-processed audio samples.
     */
    private byte[] processedBuffer;

    /**
     * This buffer will be used for recorded audio samples.
     */
    private byte[] captureBuffer;

    /**
     * This buffer is filled from the queue and passed to native processing.
     */
    private byte[] rawBuffer;

    /**
     * This object controls the noiseSuppression platform-aware audio pre-processing.
     */
    private AudioEffects audioEffects = null;

    private AacEncoder encoder;

    private boolean useAacEncoder = false;

    /**
     * This method creates an AudioCapture object. The object can be used to record
     * audio samples.
     */
    public AudioCapture(AudioEventHandler handler) {
        eventHandler = handler;
        // 204800 bytes holds 100 reads of 2048 bytes, about 2.3 s at 44100 Hz mono 16-bit (88200
        // bytes/s).
        byteQueue = new ByteQueue(204800);
        processThread = new AudioProcessThread("AudioProcessThread");
    }

    public final void setAudioCallback(lsAudioCaptureCallback callback) {
        lsLogUtil.instance().i("lsAudioCapture", "setAudioCallback");
        mAudioCallback = callback;
    }

    /**
     * Start/Stop recording mode.
     */
    public final void setRecording(boolean enable) {
        recording = enable;
        // Clearing recording ends the capture loop in run(), which then releases native audio
        // itself.
        if (!recording && !enabled) {
            lsLogUtil.instance().i("lsAudioCapture", "lsMediaNative.SetReleaseAudio()");
            lsMediaNative.SetReleaseAudio();
            eventHandler.onAudioCaptureEnd();
            // Cleared so that no later notifyError or release reaches this handler.
            eventHandler = null;
        }
        if (!recording) {
            lsLogUtil.instance().i("lsAudioCapture", "release mAudioCallback");
            // Dropped so no further captured data is delivered.
            mAudioCallback = null;
        }
    }

    /***
     * Notifies the notifier about errors.
     */
    final void notifyError(int error) {
        if (eventHandler != null) {
            eventHandler.checkAudioError(error);
        }
    }

    /**
     * 检查型号是否在列表中。
     */
    private static boolean containsModel(String model, String[] models) {
        for (String m : models) {
            if (m.equals(model)) {
                return true;
            }
        }
        return false;
    }

    private static int[] sampleRates = new int[]{
            8000, 11025, 22050, 44100
    };

    /**
     * 依次尝试采样率、位宽和声道，返回第一个可用的AudioRecord。
     */
    private AudioRecord createAudioRecord() {
        // Tries the lowest rate first, 8-bit before 16-bit, mono before stereo; the first
        // combination that initializes wins.
        for (int sampleRate : sampleRates) {
            for (short format : new short[]{
                    AudioFormat.ENCODING_PCM_8BIT,
                    AudioFormat.ENCODING_PCM_16BIT
            }) {
                for (short channel : new short[]{
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.CHANNEL_IN_STEREO
                }) {
                    try {
                        lsLogUtil.instance().d("lsAudioCapture", "Attempting rate " + sampleRate + "Hz, bits: " + format + ", channel: " + channel);
                        int audioBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, format) * 5;
                        if (audioBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                            continue;
                        }
                        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channel, format, audioBufferSize);

                        // The constructor can return an uninitialized recorder without throwing,
                        // so the state must be checked.
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            // return in sample rates order from statics array.
                            lsLogUtil.instance().d("lsAudioCapture", "find audioRecord rate "
                                    + sampleRate + "Hz, bits: " + format + ", channel: " + channel);
                            // These fields are overwritten so later setup and the native init use
                            // the configuration that actually worked.
                            this.sampleRate = sampleRate;
                            this.channelConfig = channel;
                            this.audioFormat = format;
                            this.bufferSize = audioBufferSize;
                            return audioRecord;
                        }
                        audioRecord.release();
                    } catch (Exception e) {
                        // An invalid combination moves on to the next one instead of aborting the
                        // search.
                        lsLogUtil.instance().e("lsAudioCapture", sampleRate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    boolean enabled = true;

    @Override
    public final void run() {
        if (!enabled) {
            return;
        }

        // Urgent audio priority lets the read loop keep up with the hardware buffer.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        /**
         * enable platform NS and AGC on the listed models.
         */
        if (containsModel(Build.MODEL, nsModels)) {
            audioEffects = AudioEffects.create();
        }
        if (audioEffects != null) {
            audioEffects.setNS(true);
            audioEffects.setAGC(true);
        }
        /**
         * only these sample rates are supported:
         * 8k:8000, 16k:16000, 22.05k:22050, 44.1k:44100, 48k:48000
         */
        if (!(sampleRate == 8000 ||
                sampleRate == 16000 ||
                sampleRate == 22050 ||
                sampleRate == 44100 ||
                sampleRate == 48000)) {
            lsLogUtil.instance().e("lsAudioCapture", "not support audio capture SampleRate, SampleRate is " + sampleRate);
            notifyError(-2);
            return;
        }

        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (AudioRecord.ERROR_BAD_VALUE == bufferSize) {
            lsLogUtil.instance().e("lsAudioCapture", "AudioRecord getMinBufferSize failed");
            notifyError(-3);
            return;
        }
        // At least 2048 bytes, so one read of minBufferSize always fits the recorder buffer.
        if (bufferSize < minBufferSize) {
            bufferSize = minBufferSize;
        }

        AudioRecord audioRecord;
        try {
            // Listed manufacturers and models record from DEFAULT; everyone else uses
            // VOICE_RECOGNITION.
            int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            if (containsModel(Build.MANUFACTURER, defaultSourceManufacturers) || containsModel(Build.MODEL, defaultSourceModels)) {
                audioSource = MediaRecorder.AudioSource.DEFAULT;
            }
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat,
                    bufferSize);
        } catch (Exception e) {
            lsLogUtil.instance().e("lsAudioCapture", "AudioRecord get instance failed", e);
            // The fallback may change sampleRate, channelConfig, audioFormat and bufferSize.
            audioRecord = createAudioRecord();
            if (audioRecord == null) {
                notifyError(-7);
                return;
            }
        }

        if (null == audioRecord) {
            lsLogUtil.instance().e("lsAudioCapture", "AudioRecord get instance failed");
            notifyError(-7);
            return;
        }

        // Effects are bound to this recorder's session; the earlier create only had no session
        // yet.
        if (audioEffects != null) {
            audioEffects.attachAudioSession(audioRecord.getAudioSessionId());
        }

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            lsLogUtil.instance().e("lsAudioCapture", "AudioRecord get instance failed");
            notifyError(-7);
            audioRecord.release();
            if (audioEffects != null) {
                audioEffects.release();
            }
            return;
        }

        // Reads are always minBufferSize bytes, but the processing thread waits until bufferSize
        // bytes are queued.
        if (bufferSize >= minBufferSize) {
            captureBuffer = new byte[minBufferSize];
            rawBuffer = new byte[minBufferSize];
            processThread.start();
            while (recording) {
                // The first loop pass only initializes the encoder and reads no audio; frameCount
                // then stays non-zero.
                if (frameCount == 0) {
                    // not init
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useAacEncoder) {
                        encoder = new AacEncoder();
                        encoder.InitAacencoder(sampleRate, bitRate, channelConfig, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    } else { // use native audio encoder.
                        lsLogUtil.instance().i("lsAudioCapture", "lsMediaNative.InitAudio");
                        // onAudioCaptureBegin fires whatever the result; onAudioStarted fires only
                        // when InitAudio returns 0, otherwise error -1 ends the capture through the
                        // cleanup after the loop.
                        int result = lsMediaNative.InitAudio(channelConfig, sampleRate, bitRate, audioFormat, initMode);
                        if (eventHandler != null) {
                            eventHandler.onAudioCaptureBegin();
                        }
                        if (result != 0) {
                            lsLogUtil.instance().e("lsAudioCapture", "InitAudio failed");
                            // InitAudio failed, please check the parameter.
                            notifyError(-1);
                            break;
                        }
                        if (eventHandler != null) {
                            eventHandler.onAudioStarted();
                        }
                    }
                } else {
                    // Recording stopped from outside the loop is reported as -7 and ends capture
                    // through the cleanup after the loop.
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        notifyError(-7);
                        break;
                    }

                    // Only the first readSize bytes are valid; zero or negative results are
                    // skipped.
                    int readSize = audioRecord.read(captureBuffer, 0, minBufferSize);
                    if (readSize > 0) {
                        if (useProcessing) {
                            if (processedBuffer == null) {
                                processedBuffer = new byte[captureBuffer.length];
                            }
                            onAudioData(processedBuffer, readSize);
                        } else {
                            onAudioData(captureBuffer, readSize);
                        }
                    }
                }
                frameCount++;
            }
        }
        // Order matters: stop the recorder, let the process thread drain the queue (up to 3 s),
        // then release native audio and effects.
        audioRecord.stop();
        audioRecord.release();
        if (processThread != null && processThread.isAlive()) {
            processThread.running = false;
            try {
                processThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        release();
        if (audioEffects != null) {
            audioEffects.release();
        }
    }

    /**
     * Because eventHandler is nulled, onAudioCaptureEnd fires at most once per handler.
     */
    private void release() {
        lsLogUtil.instance().i("lsAudioCapture", "lsMediaNative.SetReleaseAudio()");
        lsMediaNative.SetReleaseAudio();
        if (eventHandler != null) {
            eventHandler.onAudioCaptureEnd();
            eventHandler = null;
        }
        processedBuffer = null;
        captureBuffer = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private fields.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Models on which platform NS and AGC are enabled.
     */
    private String nsModels[] =
            {
                    "Mi-4c",
            };

    /**
     * Manufacturers that record from the default audio source.
     */
    private String defaultSourceManufacturers[] =
            {
                    "vivo","OPPO"
            };
    /**
     * Models that record from the default audio source.
     */
    private String defaultSourceModels[] =
            {
                    "MiBOX1S"
            };

    /**
     * This buffer is used internally to temporarily store the captureBuffer data.
     */
    private ByteQueue byteQueue;
    private AudioProcessThread processThread;

    /**
     * Receives the captured audio data.
     */
    private lsAudioCaptureCallback mAudioCallback;

    private final class AudioProcessThread extends Thread {
        volatile boolean running = true; // flag indicate whether run loop or not.

        private AudioProcessThread(String name) {
            super(name); // name thread here,use when debug maybe.
        }

        private void processOnce() {
            if (eventHandler != null) {
                eventHandler.onAudioRecordBegin();
            }
            // Logging covers only the first processed chunk.
            if(logEnabled) {
                lsLogUtil.instance().i("lsAudioCapture", "start lsMediaNative.AudioProcess");
            }
            try {
                // If interrupted, rawBuffer is passed on with whatever it holds.
                byteQueue.read(rawBuffer, 0, rawBuffer.length);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int ret = lsMediaNative.AudioCapture(rawBuffer, rawBuffer.length);

            if(logEnabled) {
                lsLogUtil.instance().i("lsAudioCapture", "lsMediaNative.AudioProcess " + " ret: " + ret);
                logEnabled = false;
            }

            if (eventHandler != null) {
                eventHandler.onAudioRecordEnd();
            }

            // Native -1 is reported as -8 and -2 as -9; any other value counts as success.
            if (-1 == ret) {
                notifyError(-8);
            } else if (-2 == ret) {
                notifyError(-9);
            }
            // 20 ms per chunk; 2048 bytes at 44100 Hz mono 16-bit is about 23 ms of audio, so
            // processing roughly keeps pace.
            SystemClock.sleep(20);
        }

        @Override
        public final void run() {
            // after the loop is stopped, consume the data left in the queue.
            while (running) {
                // A chunk is processed only once at least bufferSize bytes are queued.
                if (byteQueue != null && byteQueue.getBytesAvailable() >= bufferSize) {
                    processOnce();
                }
            }
            // Drains what is left after stop; a remainder smaller than bufferSize is left
            // unprocessed.
            while (byteQueue != null && byteQueue.getBytesAvailable() >= bufferSize) {
                processOnce();
            }
        }
    }

    /**
     * Counts capture loop iterations; the first one initializes the encoder.
     */
    int frameCount = 0;

    private boolean logEnabled = true;

    /*
    * Passes the data to the audio callback and queues it for native processing.
    * */
    final void onAudioData(byte[] data, int sz) {
        // The callback sees the data before it is queued; only the first sz bytes are valid. It is
        // read once, as setRecording(false) may clear it meanwhile on another thread.
        lsAudioCaptureCallback callback = mAudioCallback;
        if (callback != null) {
            callback.onAudioCapture(data, sz);
        }

        try {
            byteQueue.write(data, 0, sz);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
