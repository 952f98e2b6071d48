/*
 * Stand-in for the native speech enhancer `SpeechEnhance` (SpeechEnhancement's JNI entry points),
 * written from its Java callers. It hands the work on to speexdsp's noise suppressor: samples are
 * taken as 16 kHz speech and processed as one stream in frames of FRAME samples, so what comes back
 * is as long as what went in and one frame later; the mode of the last reset sets how strongly
 * noise is suppressed. Speex learns any steady component as noise, a steady tone too, so an
 * adaptive line enhancer (an NLMS predictor over delayed samples) first takes out what is
 * predictable, the tones; the suppressor gets the rest, and the tones are added back.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

#define FN(name) Java_com_netease_multimedia_vop_SpeechEnhancement_##name
#define FRAME 64
#define RATE 16000
#define TAPS 32
#define DELAY 8
#define STEP 0.02f

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static SpeexPreprocessState *state;
static spx_int16_t frame[FRAME];     /* the unpredictable rest, waiting for a whole frame */
static float tonal[FRAME];           /* the predicted tones of the same samples */
static int framed;
static float *ready;                 /* processed samples not handed back yet */
static int ready_count, ready_size;
static float past[TAPS + DELAY];     /* the line enhancer: past[0] is the newest input */
static float weights[TAPS];
static float power;                  /* of the samples that the predictor reads */

/* the tonal part of x (the prediction from past samples); the predictor learns from its error */
static float predict(float x)
{
    float y = 0, e, g;
    int k;
    for (k = 0; k < TAPS; k++)
        y += weights[k] * past[DELAY + k];
    e = x - y;
    g = STEP * e / ((power > 0 ? power : 0) + 1e-6f);
    for (k = 0; k < TAPS; k++)
        weights[k] += g * past[DELAY + k];
    power += past[DELAY - 1] * past[DELAY - 1] - past[DELAY + TAPS - 1] * past[DELAY + TAPS - 1];
    memmove(past + 1, past, (TAPS + DELAY - 1) * sizeof(float));
    past[0] = x;
    return y;
}

/* mode 0 suppresses by 15 dB, each further mode by 10 dB more, up to 45 dB */
static void reset(int mode)
{
    int suppress, on = 1;
    if (mode < 0)
        mode = 0;
    if (mode > 3)
        mode = 3;
    suppress = -15 - 10 * mode;
    if (state)
        speex_preprocess_state_destroy(state);
    state = speex_preprocess_state_init(FRAME, RATE);
    speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_DENOISE, &on);
    speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &suppress);
    framed = 0;
    memset(past, 0, sizeof(past));
    memset(weights, 0, sizeof(weights));
    power = 0;
    ready_count = FRAME; /* the frame of latency */
    if (ready_size < FRAME)
        ready = realloc(ready, (ready_size = FRAME) * sizeof(*ready));
    memset(ready, 0, FRAME * sizeof(*ready));
}

JNIEXPORT jboolean JNICALL FN(resetSpeechEnhancer)(JNIEnv *env, jclass cls, jint mode)
{
    pthread_mutex_lock(&lock);
    reset(mode);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* the enhanced samples, as many as given; null when there are none */
JNIEXPORT jfloatArray JNICALL FN(enhanceSpeech)(JNIEnv *env, jclass cls, jfloatArray pcm)
{
    jsize n = pcm ? (*env)->GetArrayLength(env, pcm) : 0;
    jfloatArray out;
    jfloat *samples;
    jsize i;

    if (n == 0)
        return NULL;
    samples = (*env)->GetFloatArrayElements(env, pcm, NULL);
    pthread_mutex_lock(&lock);
    if (!state)
        reset(0);
    if (ready_size < ready_count + n + FRAME)
        ready = realloc(ready, (ready_size = ready_count + n + FRAME) * sizeof(*ready));
    for (i = 0; i < n; i++) {
        float v;
        tonal[framed] = predict(samples[i]);
        v = (samples[i] - tonal[framed]) * 32767.0f;
        frame[framed++] = v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (spx_int16_t) v;
        if (framed == FRAME) {
            int j;
            speex_preprocess_run(state, frame);
            for (j = 0; j < FRAME; j++)
                ready[ready_count + j] = tonal[j] + frame[j] / 32767.0f;
            ready_count += FRAME;
            framed = 0;
        }
    }
    memcpy(samples, ready, n * sizeof(float));
    ready_count -= n;
    memmove(ready, ready + n, ready_count * sizeof(*ready));
    pthread_mutex_unlock(&lock);
    out = (*env)->NewFloatArray(env, n);
    if (out)
        (*env)->SetFloatArrayRegion(env, out, 0, n, samples);
    (*env)->ReleaseFloatArrayElements(env, pcm, samples, JNI_ABORT);
    return out;
}
