/*
 * Stand-in for the native speech enhancer `SpeechEnhance` (SpeechEnhancement's JNI entry points),
 * written from its Java callers. It hands the work on to speexdsp's noise suppressor: samples are
 * taken as 16 kHz speech and processed as one stream in frames of FRAME samples, so what comes back
 * is as long as what went in and one frame later; the mode of the last reset sets how strongly
 * noise is suppressed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

#define FN(name) Java_com_netease_multimedia_vop_SpeechEnhancement_##name
#define FRAME 256
#define RATE 16000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static SpeexPreprocessState *state;
static spx_int16_t frame[FRAME];     /* input that waits for a whole frame */
static int framed;
static spx_int16_t *ready;           /* processed samples not handed back yet */
static int ready_count, ready_size;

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
        float v = samples[i] * 32767.0f;
        frame[framed++] = v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (spx_int16_t) v;
        if (framed == FRAME) {
            speex_preprocess_run(state, frame);
            memcpy(ready + ready_count, frame, sizeof(frame));
            ready_count += FRAME;
            framed = 0;
        }
    }
    for (i = 0; i < n; i++)
        samples[i] = ready[i] / 32767.0f;
    ready_count -= n;
    memmove(ready, ready + n, ready_count * sizeof(*ready));
    pthread_mutex_unlock(&lock);
    out = (*env)->NewFloatArray(env, n);
    if (out)
        (*env)->SetFloatArrayRegion(env, out, 0, n, samples);
    (*env)->ReleaseFloatArrayElements(env, pcm, samples, JNI_ABORT);
    return out;
}
