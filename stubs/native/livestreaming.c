/*
 * Stand-in for the native media engine `livestreaming` (lsMediaNative's JNI entry points), written
 * from its Java callers; it hands the media work on to FFmpeg's libraries.
 *
 * - The log file: SetLogLevel opens it, writeLog appends to it, changeLogLevel keeps the level that
 *   the engine's own lines are written at.
 * - A session: InitOutMedia opens the output (FLV pushed over RTMP, or written to a file path);
 *   VideoCapture/AudioCapture take I420 frames and PCM, VideoEncode/AudioEncode make H.264 (libx264)
 *   and AAC packets, VideoSendPacket/AudioSendPacket write them interleaved by timestamp, and
 *   VideoWriteMP4/AudioWriteMP4 hand them to the MediaMuxerCore given to SetMuxer. UnInitOutMedia
 *   writes the trailer and closes the output.
 * - Custom data (sendCustomData) and sync timestamps (setSEITmp) go out as H.264 SEI user data with
 *   the next video frame; GetStaticsData fills the counters LiveStreamCapture reads, measured over
 *   the time since its last call.
 */
#include <jni.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

#define FN(name) Java_com_netease_LSMediaCapture_lsMediaNative_##name

/* lsLogUtil's levels: error 1, warning 2, info 4, debug 8, detail 16 */
enum { LOG_ERROR = 1, LOG_WARNING = 2, LOG_INFO = 4, LOG_DEBUG = 8 };

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;
static int log_level = LOG_WARNING;
static int log_debug;

/* a line of the engine's own, written when the kept level reaches it */
static void engine_log(int level, const char *fmt, ...)
{
    va_list ap;
    pthread_mutex_lock(&log_lock);
    if (log_file && level <= log_level) {
        fputs("[native] ", log_file);
        va_start(ap, fmt);
        vfprintf(log_file, fmt, ap);
        va_end(ap);
        fputc('\n', log_file);
        fflush(log_file);
    }
    if (log_debug) {
        va_start(ap, fmt);
        vfprintf(stderr, fmt, ap);
        va_end(ap);
        fputc('\n', stderr);
    }
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT jint JNICALL FN(SetLogLevel)(JNIEnv *env, jclass cls, jboolean debug, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&log_lock);
    if (f) {
        if (log_file)
            fclose(log_file);
        log_file = f;
    }
    log_debug = debug;
    pthread_mutex_unlock(&log_lock);
    return f ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(changeLogLevel)(JNIEnv *env, jclass cls, jint level)
{
    pthread_mutex_lock(&log_lock);
    log_level = level;
    pthread_mutex_unlock(&log_lock);
    engine_log(LOG_INFO, "log level %d", level);
    return 0;
}

JNIEXPORT jint JNICALL FN(writeLog)(JNIEnv *env, jclass cls, jstring msg)
{
    const char *m;
    int ret = -1;
    if (!msg)
        return -1;
    m = (*env)->GetStringUTFChars(env, msg, NULL);
    pthread_mutex_lock(&log_lock);
    if (log_file) {
        fputs(m, log_file);
        fflush(log_file);
        ret = 0;
    }
    pthread_mutex_unlock(&log_lock);
    (*env)->ReleaseStringUTFChars(env, msg, m);
    return ret;
}

/* ---------------------------------------------------------------- the media session */

enum { FORMAT_MP4, FORMAT_RTMP, FORMAT_RTMP_AND_MP4 }; /* lsMediaCapture.FormatType ordinals */
enum { STREAM_AUDIO, STREAM_VIDEO, STREAM_AV };        /* lsMediaCapture.StreamType ordinals */
enum { CHANNEL_IN_STEREO = 12, ENCODING_PCM_8BIT = 3 }; /* android.media.AudioFormat values */

#define QUEUE_SIZE 512
#define RAW_FRAMES 3
#define WAIT_MS 20

/* a bounded queue of packets (or frames): the oldest goes when it is full */
typedef struct {
    void *items[QUEUE_SIZE];
    int head, count, capacity;
    pthread_mutex_t lock;
    pthread_cond_t ready;
} queue;

/* time spent in one stage over the current stats interval */
typedef struct {
    int64_t us, runs;
} stage;

static struct {
    pthread_mutex_t lock;            /* the output, the header and the settings below */
    int open, format, streams;
    AVFormatContext *oc;
    AVStream *vst, *ast;
    int header_written, broken;
    int64_t start_us;                /* the session's clock starts with its first media */
    int64_t last_sent_ms;

    /* video */
    pthread_mutex_t vlock;           /* the video encoder */
    AVCodecContext *venc;
    struct SwsContext *sws;
    int fps, gop, bitrate, set_width, set_height;
    int64_t last_vpts;
    int force_key;                   /* the next frame is a keyframe: a new MP4 starts with it */
    int transparent;
    uint8_t *sei;                    /* SEI NAL units waiting for the next video frame */
    int sei_size;
    int sync_sei, sync_absolute;
    int64_t server_time;

    /* audio */
    pthread_mutex_t alock;           /* the PCM waiting for the audio encoder, and the encoder */
    AVCodecContext *aenc;
    int channels, sample_rate, audio_bitrate, pcm8;
    int16_t *pcm;
    int pcm_count, pcm_capacity;
    int64_t audio_samples, audio_start_ms;

    queue raw, vsend, asend, vmp4, amp4;

    /* the MP4 writer */
    jobject muxer;
    jmethodID add_video, add_audio, write_video, write_audio;

    /* stats, since the last GetStaticsData */
    int64_t stats_us;
    int video_frames, audio_frames_in, video_in;
    int64_t video_bytes, audio_bytes, video_sent, audio_sent;
    stage vpre, venc_t, vsend_t, apre, aenc_t, asend_t, write_t;
} s = {
    .lock = PTHREAD_MUTEX_INITIALIZER,
    .vlock = PTHREAD_MUTEX_INITIALIZER,
    .alock = PTHREAD_MUTEX_INITIALIZER,
    .fps = 15, .gop = 30, .bitrate = 600000,
    .channels = 1, .sample_rate = 44100, .audio_bitrate = 64000,
    .transparent = 1,
};

static int64_t now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

/* ms on the session's clock, started by the first call */
static int64_t session_ms(void)
{
    int64_t now = now_us();
    pthread_mutex_lock(&s.lock);
    if (!s.start_us)
        s.start_us = now;
    pthread_mutex_unlock(&s.lock);
    return (now - s.start_us) / 1000;
}

static void timed(stage *st, int64_t since)
{
    st->us += now_us() - since;
    st->runs++;
}

static void q_init(queue *q, int capacity)
{
    memset(q->items, 0, sizeof(q->items));
    q->head = q->count = 0;
    q->capacity = capacity;
    pthread_mutex_init(&q->lock, NULL);
    pthread_cond_init(&q->ready, NULL);
}

static void free_item(queue *q, void *item)
{
    if (q == &s.raw) {
        AVFrame *f = item;
        av_frame_free(&f);
    } else {
        AVPacket *p = item;
        av_packet_free(&p);
    }
}

static void q_push(queue *q, void *item)
{
    pthread_mutex_lock(&q->lock);
    if (q->count == q->capacity) {
        free_item(q, q->items[q->head]);
        q->head = (q->head + 1) % QUEUE_SIZE;
        q->count--;
    }
    q->items[(q->head + q->count) % QUEUE_SIZE] = item;
    q->count++;
    pthread_cond_signal(&q->ready);
    pthread_mutex_unlock(&q->lock);
}

/* the oldest item, waiting up to WAIT_MS for one; NULL when none came */
static void *q_pop(queue *q)
{
    void *item = NULL;
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_nsec += WAIT_MS * 1000000L;
    until.tv_sec += until.tv_nsec / 1000000000L;
    until.tv_nsec %= 1000000000L;
    pthread_mutex_lock(&q->lock);
    while (q->count == 0 && pthread_cond_timedwait(&q->ready, &q->lock, &until) == 0)
        ;
    if (q->count) {
        item = q->items[q->head];
        q->head = (q->head + 1) % QUEUE_SIZE;
        q->count--;
    }
    pthread_mutex_unlock(&q->lock);
    return item;
}

static void q_clear(queue *q)
{
    pthread_mutex_lock(&q->lock);
    while (q->count) {
        free_item(q, q->items[q->head]);
        q->head = (q->head + 1) % QUEUE_SIZE;
        q->count--;
    }
    pthread_mutex_unlock(&q->lock);
}

static int q_count(queue *q)
{
    int n;
    pthread_mutex_lock(&q->lock);
    n = q->count;
    pthread_mutex_unlock(&q->lock);
    return n;
}

static int has_video(void) { return s.streams != STREAM_AUDIO; }
static int has_audio(void) { return s.streams != STREAM_VIDEO; }

static void queues_init(void)
{
    static int done;
    if (done)
        return;
    q_init(&s.raw, RAW_FRAMES);
    q_init(&s.vsend, QUEUE_SIZE);
    q_init(&s.asend, QUEUE_SIZE);
    q_init(&s.vmp4, QUEUE_SIZE);
    q_init(&s.amp4, QUEUE_SIZE);
    done = 1;
}

JNIEXPORT jint JNICALL FN(InitAll)(JNIEnv *env, jclass cls)
{
    av_log_set_level(AV_LOG_ERROR);
    avformat_network_init();
    queues_init();
    return 0;
}

JNIEXPORT jint JNICALL FN(UnInitAll)(JNIEnv *env, jclass cls)
{
    avformat_network_deinit();
    return 0;
}

static void release_video(void)
{
    pthread_mutex_lock(&s.vlock);
    avcodec_free_context(&s.venc);
    sws_freeContext(s.sws);
    s.sws = NULL;
    av_freep(&s.sei);
    s.sei_size = 0;
    s.last_vpts = -1;
    pthread_mutex_unlock(&s.vlock);
    q_clear(&s.raw);
    q_clear(&s.vsend);
    q_clear(&s.vmp4);
}

static void release_audio(void)
{
    pthread_mutex_lock(&s.alock);
    avcodec_free_context(&s.aenc);
    av_freep(&s.pcm);
    s.pcm_count = s.pcm_capacity = 0;
    s.audio_samples = 0;
    s.audio_start_ms = -1;
    pthread_mutex_unlock(&s.alock);
    q_clear(&s.asend);
    q_clear(&s.amp4);
}

/* with s.lock held: the counters of a new interval */
static void reset_stats(void)
{
    s.video_frames = s.audio_frames_in = s.video_in = 0;
    s.video_bytes = s.audio_bytes = s.video_sent = s.audio_sent = 0;
    s.vpre = s.venc_t = s.vsend_t = s.apre = s.aenc_t = s.asend_t = s.write_t = (stage) {0, 0};
    s.stats_us = now_us();
}

static void close_output(void)
{
    if (s.oc) {
        if (s.header_written)
            av_write_trailer(s.oc);
        avio_closep(&s.oc->pb);
        avformat_free_context(s.oc);
        s.oc = NULL;
    }
    s.vst = s.ast = NULL;
    s.header_written = s.broken = 0;
}

/* the numeric address of the URL's host; the URL itself when it names no host */
static void address_of(const char *url, char *out, size_t size)
{
    char host[256];
    struct addrinfo *ai;
    av_url_split(NULL, 0, NULL, 0, host, sizeof(host), NULL, NULL, 0, url);
    snprintf(out, size, "%s", url);
    if (host[0] && getaddrinfo(host, NULL, NULL, &ai) == 0) {
        if (ai->ai_family == AF_INET)
            inet_ntop(AF_INET, &((struct sockaddr_in *) ai->ai_addr)->sin_addr, out, size);
        else if (ai->ai_family == AF_INET6)
            inet_ntop(AF_INET6, &((struct sockaddr_in6 *) ai->ai_addr)->sin6_addr, out, size);
        freeaddrinfo(ai);
    }
}

/* format and streams come as the caller passes them: FormatType and StreamType ordinals */
JNIEXPORT jstring JNICALL FN(InitOutMedia)(JNIEnv *env, jclass cls, jstring jurl, jint format, jint streams, jint unused)
{
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    char address[256] = "";
    AVDictionary *opts = NULL;
    int ret = 0;

    queues_init();
    pthread_mutex_lock(&s.lock);
    close_output();
    s.format = format;
    s.streams = streams;
    s.start_us = 0;
    s.last_sent_ms = 0;
    reset_stats();
    if (format != FORMAT_MP4) {
        ret = avformat_alloc_output_context2(&s.oc, NULL, "flv", url);
        if (ret >= 0) {
            av_dict_set(&opts, "rw_timeout", "5000000", 0);
            ret = avio_open2(&s.oc->pb, url, AVIO_FLAG_WRITE, NULL, &opts);
            av_dict_free(&opts);
        }
        if (ret < 0) {
            engine_log(LOG_ERROR, "open output %s failed: %s", url, av_err2str(ret));
            if (s.oc)
                avformat_free_context(s.oc);
            s.oc = NULL;
        } else {
            s.oc->max_interleave_delta = 1000000;
            address_of(url, address, sizeof(address));
        }
    } else {
        snprintf(address, sizeof(address), "mp4");
    }
    s.open = ret >= 0;
    pthread_mutex_unlock(&s.lock);
    release_video();
    release_audio();
    engine_log(LOG_INFO, "InitOutMedia %s format %d streams %d: %s", url, format, streams, address);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return (*env)->NewStringUTF(env, address);
}

JNIEXPORT jint JNICALL FN(UnInitOutMedia)(JNIEnv *env, jclass cls, jboolean score)
{
    int broken;
    release_video();
    release_audio();
    pthread_mutex_lock(&s.lock);
    broken = s.broken;
    close_output();
    s.open = 0;
    reset_stats();
    pthread_mutex_unlock(&s.lock);
    engine_log(LOG_INFO, "UnInitOutMedia");
    return broken ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(SetReleaseVideo)(JNIEnv *env, jclass cls)
{
    release_video();
    return 0;
}

JNIEXPORT jint JNICALL FN(SetReleaseAudio)(JNIEnv *env, jclass cls)
{
    release_audio();
    return 0;
}

/* audio parameters as AudioCapture passes them */
JNIEXPORT jint JNICALL FN(InitAudio)(JNIEnv *env, jclass cls, jint channel_config, jint sample_rate, jint bitrate, jint encoding, jint mode)
{
    if (sample_rate <= 0 || bitrate <= 0)
        return -1;
    pthread_mutex_lock(&s.alock);
    s.channels = channel_config == CHANNEL_IN_STEREO ? 2 : 1;
    s.sample_rate = sample_rate;
    s.audio_bitrate = bitrate;
    s.pcm8 = encoding == ENCODING_PCM_8BIT;
    pthread_mutex_unlock(&s.alock);
    return 0;
}

JNIEXPORT jint JNICALL FN(InitVideo)(JNIEnv *env, jclass cls, jint fps, jint gop, jint bitrate, jint mode, jint max_bitrate, jint min_quality)
{
    if (fps <= 0 || bitrate <= 0)
        return -1;
    pthread_mutex_lock(&s.vlock);
    s.fps = fps;
    s.gop = gop > 0 ? gop : fps * 2;
    s.bitrate = bitrate;
    pthread_mutex_unlock(&s.vlock);
    return 0;
}

/* parameters as LiveStreamCapture passes them: the new size, bitrate and rate of the preview */
JNIEXPORT jint JNICALL FN(updateVideoParam)(JNIEnv *env, jclass cls, jint width, jint height, jint bitrate, jint fps)
{
    pthread_mutex_lock(&s.vlock);
    s.set_width = width;
    s.set_height = height;
    if (bitrate > 0)
        s.bitrate = bitrate;
    if (fps > 0)
        s.fps = fps;
    s.force_key = 1;
    pthread_mutex_unlock(&s.vlock);
    return 0;
}

JNIEXPORT jint JNICALL FN(setTimestampTransparency)(JNIEnv *env, jclass cls, jboolean transparent)
{
    s.transparent = transparent;
    return 0;
}

/* sync timestamps in SEI: absolute ones count from server_time (or the wall clock) */
JNIEXPORT jint JNICALL FN(setSEITmp)(JNIEnv *env, jclass cls, jboolean enable, jboolean absolute, jlong server_time)
{
    s.sync_sei = enable;
    s.sync_absolute = absolute;
    s.server_time = server_time;
    return 0;
}

/* an Annex B SEI NAL unit of user data unregistered */
static void add_sei(const char *data, int size)
{
    static const uint8_t uuid[16] = {'l', 's', 'm', 'e', 'd', 'i', 'a', 'c', 'a', 'p', 't', 'u', 'r', 'e', 'd', 'c'};
    int payload = 16 + size, header = 6 + payload / 255 + 1;
    uint8_t *p;
    s.sei = av_realloc(s.sei, s.sei_size + header + payload + 1);
    p = s.sei + s.sei_size;
    *p++ = 0; *p++ = 0; *p++ = 0; *p++ = 1; *p++ = 6; *p++ = 5;
    for (; payload >= 255; payload -= 255)
        *p++ = 255;
    *p++ = payload;
    memcpy(p, uuid, 16);
    memcpy(p + 16, data, size);
    p += 16 + size;
    *p++ = 0x80;
    s.sei_size = p - s.sei;
}

JNIEXPORT jint JNICALL FN(sendCustomData)(JNIEnv *env, jclass cls, jstring data)
{
    const char *d = (*env)->GetStringUTFChars(env, data, NULL);
    pthread_mutex_lock(&s.vlock);
    add_sei(d, strlen(d));
    pthread_mutex_unlock(&s.vlock);
    (*env)->ReleaseStringUTFChars(env, data, d);
    return 0;
}

JNIEXPORT jlong JNICALL FN(getCurrentTimeStamp)(JNIEnv *env, jclass cls)
{
    return s.start_us ? (now_us() - s.start_us) / 1000 : 0;
}

JNIEXPORT jlong JNICALL FN(getLastTimeStamp)(JNIEnv *env, jclass cls)
{
    return s.last_sent_ms;
}

/* ---------------------------------------------------------------- video */

static int open_video(int width, int height)
{
    const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
    AVCodecContext *c;
    int ret;
    if (!codec)
        return -1;
    c = avcodec_alloc_context3(codec);
    c->width = width;
    c->height = height;
    c->pix_fmt = AV_PIX_FMT_YUV420P;
    c->time_base = (AVRational) {1, 1000};
    c->framerate = (AVRational) {s.fps, 1};
    c->gop_size = s.gop;
    c->max_b_frames = 0;
    c->bit_rate = s.bitrate;
    c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    av_opt_set(c->priv_data, "preset", "ultrafast", 0);
    av_opt_set(c->priv_data, "tune", "zerolatency", 0);
    av_opt_set(c->priv_data, "forced-idr", "1", 0);
    if ((ret = avcodec_open2(c, codec, NULL)) < 0) {
        engine_log(LOG_ERROR, "open H.264 encoder failed: %s", av_err2str(ret));
        avcodec_free_context(&c);
        return -1;
    }
    s.venc = c;
    if (!s.set_width) {
        s.set_width = width;
        s.set_height = height;
    }
    engine_log(LOG_INFO, "H.264 %dx%d %d fps %d bps", width, height, s.fps, s.bitrate);
    return 0;
}

JNIEXPORT jint JNICALL FN(VideoCapture)(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height)
{
    int64_t t0 = now_us();
    AVFrame *f;
    jbyte *bytes;
    if (!s.open || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, data) < width * height * 3 / 2)
        return -1;
    f = av_frame_alloc();
    f->format = AV_PIX_FMT_YUV420P;
    f->width = width;
    f->height = height;
    if (av_frame_get_buffer(f, 0) < 0) {
        av_frame_free(&f);
        return -1;
    }
    bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    av_image_copy_plane(f->data[0], f->linesize[0], (uint8_t *) bytes, width, width, height);
    av_image_copy_plane(f->data[1], f->linesize[1], (uint8_t *) bytes + width * height, width / 2, width / 2, height / 2);
    av_image_copy_plane(f->data[2], f->linesize[2], (uint8_t *) bytes + width * height * 5 / 4, width / 2, width / 2, height / 2);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    f->pts = session_ms();
    q_push(&s.raw, f);
    pthread_mutex_lock(&s.lock);
    s.video_in++;
    timed(&s.vpre, t0);
    pthread_mutex_unlock(&s.lock);
    return 0;
}

/* a frame of another size than the encoder's, scaled to it */
static AVFrame *fit(AVFrame *f)
{
    AVFrame *out;
    if (f->width == s.venc->width && f->height == s.venc->height)
        return f;
    s.sws = sws_getCachedContext(s.sws, f->width, f->height, AV_PIX_FMT_YUV420P, s.venc->width, s.venc->height,
                                 AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
    out = av_frame_alloc();
    out->format = AV_PIX_FMT_YUV420P;
    out->width = s.venc->width;
    out->height = s.venc->height;
    av_frame_get_buffer(out, 0);
    sws_scale(s.sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, out->data, out->linesize);
    out->pts = f->pts;
    av_frame_free(&f);
    return out;
}

/* the SEI waiting (custom data, sync timestamp) put in front of the packet */
static void attach_sei(AVPacket *pkt)
{
    char ts[64];
    AVPacket *with;
    if (s.sync_sei) {
        int64_t base = s.sync_absolute ? (s.server_time > 0 ? s.server_time : (int64_t) time(NULL) * 1000 - pkt->pts) : 0;
        int n = snprintf(ts, sizeof(ts), "{\"ts\":%lld}", (long long) (base + pkt->pts));
        add_sei(ts, n);
    }
    if (!s.sei_size)
        return;
    with = av_packet_alloc();
    av_new_packet(with, s.sei_size + pkt->size);
    memcpy(with->data, s.sei, s.sei_size);
    memcpy(with->data + s.sei_size, pkt->data, pkt->size);
    av_packet_copy_props(with, pkt);
    av_packet_unref(pkt);
    av_packet_move_ref(pkt, with);
    av_packet_free(&with);
    s.sei_size = 0;
}

/* each encoded packet goes to the sender and, while a muxer is set, to the MP4 writer */
static void deliver(AVPacket *pkt, queue *send, queue *mp4)
{
    if (s.oc)
        q_push(send, av_packet_clone(pkt));
    if (s.muxer)
        q_push(mp4, av_packet_clone(pkt));
}

/*
 * f encoded (and freed); each packet goes out through deliver, a video one after the SEI waiting.
 * Returns the encoder's last answer, EAGAIN or EOF when all went well.
 */
static int encode(AVCodecContext *c, AVFrame *f, int *packets, int *bytes)
{
    int video = c == s.venc;
    AVPacket *pkt = av_packet_alloc();
    int ret = avcodec_send_frame(c, f);
    av_frame_free(&f);
    while (ret >= 0 && (ret = avcodec_receive_packet(c, pkt)) >= 0) {
        if (video)
            attach_sei(pkt);
        (*packets)++;
        *bytes += pkt->size;
        deliver(pkt, video ? &s.vsend : &s.asend, video ? &s.vmp4 : &s.amp4);
        av_packet_unref(pkt);
    }
    av_packet_free(&pkt);
    return ret;
}

JNIEXPORT jint JNICALL FN(VideoEncode)(JNIEnv *env, jclass cls)
{
    AVFrame *f = q_pop(&s.raw);
    int64_t t0 = now_us();
    int ret, frames = 0, bytes = 0;
    if (!f)
        return 0;
    pthread_mutex_lock(&s.vlock);
    if (!s.venc && open_video(f->width, f->height) < 0) {
        pthread_mutex_unlock(&s.vlock);
        av_frame_free(&f);
        return -1;
    }
    f = fit(f);
    if (!s.transparent && s.last_vpts >= 0) { /* smooth the capture jitter onto the frame rate */
        int64_t expected = s.last_vpts + 1000 / s.fps;
        if (llabs(f->pts - expected) < 500 / s.fps)
            f->pts = expected;
    }
    if (f->pts <= s.last_vpts)
        f->pts = s.last_vpts + 1;
    s.last_vpts = f->pts;
    if (s.force_key) {
        f->pict_type = AV_PICTURE_TYPE_I;
        s.force_key = 0;
    }
    ret = encode(s.venc, f, &frames, &bytes);
    pthread_mutex_unlock(&s.vlock);
    pthread_mutex_lock(&s.lock);
    s.video_frames += frames;
    s.video_bytes += bytes;
    timed(&s.venc_t, t0);
    pthread_mutex_unlock(&s.lock);
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : -1;
}

/* ---------------------------------------------------------------- audio */

static int open_audio(void)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    AVCodecContext *c = avcodec_alloc_context3(codec);
    int ret;
    c->sample_fmt = AV_SAMPLE_FMT_FLTP;
    c->sample_rate = s.sample_rate;
    av_channel_layout_default(&c->ch_layout, s.channels);
    c->bit_rate = s.audio_bitrate;
    c->time_base = (AVRational) {1, s.sample_rate};
    c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if ((ret = avcodec_open2(c, codec, NULL)) < 0) {
        engine_log(LOG_ERROR, "open AAC encoder failed: %s", av_err2str(ret));
        avcodec_free_context(&c);
        return -1;
    }
    s.aenc = c;
    engine_log(LOG_INFO, "AAC %d Hz %d channels %d bps", s.sample_rate, s.channels, s.audio_bitrate);
    return 0;
}

/* -2 once the output is broken, -1 when not open, else 0 */
JNIEXPORT jint JNICALL FN(AudioCapture)(JNIEnv *env, jclass cls, jbyteArray data, jint size)
{
    int64_t t0 = now_us(), now;
    int samples, i;
    jbyte *bytes;
    if (s.broken)
        return -2;
    if (!s.open)
        return -1;
    samples = s.pcm8 ? size : size / 2;
    now = session_ms(); /* before the audio lock: the clock takes s.lock */
    pthread_mutex_lock(&s.alock);
    if (s.audio_start_ms < 0)
        s.audio_start_ms = now;
    if (s.pcm_count + samples > s.pcm_capacity) {
        s.pcm_capacity = (s.pcm_count + samples) * 2;
        s.pcm = av_realloc(s.pcm, s.pcm_capacity * sizeof(int16_t));
    }
    bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (s.pcm8) {
        for (i = 0; i < samples; i++)
            s.pcm[s.pcm_count + i] = ((uint8_t) bytes[i] - 128) << 8;
    } else {
        memcpy(s.pcm + s.pcm_count, bytes, samples * 2);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    s.pcm_count += samples;
    pthread_mutex_unlock(&s.alock);
    pthread_mutex_lock(&s.lock);
    s.audio_frames_in++;
    timed(&s.apre, t0);
    pthread_mutex_unlock(&s.lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(AudioEncode)(JNIEnv *env, jclass cls)
{
    AVFrame *f;
    int64_t t0;
    int n, ch, i, ret, packets = 0, bytes = 0;
    pthread_mutex_lock(&s.alock);
    if (!s.open || (!s.aenc && open_audio() < 0)) {
        pthread_mutex_unlock(&s.alock);
        return -1;
    }
    n = s.aenc->frame_size;
    if (s.pcm_count < n * s.channels) {
        pthread_mutex_unlock(&s.alock);
        av_usleep(WAIT_MS * 1000 / 2);
        return 0;
    }
    t0 = now_us();
    f = av_frame_alloc();
    f->format = AV_SAMPLE_FMT_FLTP;
    f->nb_samples = n;
    av_channel_layout_copy(&f->ch_layout, &s.aenc->ch_layout);
    f->sample_rate = s.sample_rate;
    av_frame_get_buffer(f, 0);
    for (ch = 0; ch < s.channels; ch++)
        for (i = 0; i < n; i++)
            ((float *) f->data[ch])[i] = s.pcm[i * s.channels + ch] / 32768.0f;
    s.pcm_count -= n * s.channels;
    memmove(s.pcm, s.pcm + n * s.channels, s.pcm_count * sizeof(int16_t));
    f->pts = s.audio_samples + s.audio_start_ms * s.sample_rate / 1000;
    s.audio_samples += n;
    ret = encode(s.aenc, f, &packets, &bytes);
    pthread_mutex_unlock(&s.alock);
    pthread_mutex_lock(&s.lock);
    s.audio_bytes += bytes;
    timed(&s.aenc_t, t0);
    pthread_mutex_unlock(&s.lock);
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : -1;
}

/* ---------------------------------------------------------------- output */

static AVStream *add_stream(AVCodecContext *c)
{
    AVStream *st = avformat_new_stream(s.oc, NULL);
    avcodec_parameters_from_context(st->codecpar, c);
    st->time_base = c->time_base;
    return st;
}

/* with s.lock held: the header once every stream's encoder is open */
static int header_ready(void)
{
    int ret;
    if (s.header_written)
        return 1;
    if (!s.oc || s.broken)
        return 0;
    pthread_mutex_lock(&s.vlock);
    pthread_mutex_lock(&s.alock);
    ret = (!has_video() || s.venc) && (!has_audio() || s.aenc);
    if (ret) {
        if (has_video())
            s.vst = add_stream(s.venc);
        if (has_audio())
            s.ast = add_stream(s.aenc);
    }
    pthread_mutex_unlock(&s.alock);
    pthread_mutex_unlock(&s.vlock);
    if (!ret)
        return 0;
    if ((ret = avformat_write_header(s.oc, NULL)) < 0) {
        engine_log(LOG_ERROR, "write header failed: %s", av_err2str(ret));
        s.broken = 1;
        return 0;
    }
    s.header_written = 1;
    return 1;
}

/* one packet of the queue written; -2 when the output broke */
static int send_packet(queue *q, int video)
{
    int64_t t0;
    int ret = 0;
    AVPacket *pkt;
    AVRational tb;
    pthread_mutex_lock(&s.lock);
    if (!header_ready()) {
        ret = s.broken ? -2 : 0;
        pthread_mutex_unlock(&s.lock);
        av_usleep(WAIT_MS * 1000 / 2);
        return ret;
    }
    pthread_mutex_unlock(&s.lock);
    if (!(pkt = q_pop(q)))
        return 0;
    t0 = now_us();
    pthread_mutex_lock(&s.lock);
    if (s.oc && s.header_written && !s.broken) {
        AVStream *st = video ? s.vst : s.ast;
        tb = video ? (AVRational) {1, 1000} : (AVRational) {1, s.sample_rate};
        s.last_sent_ms = av_rescale_q(pkt->pts, tb, (AVRational) {1, 1000});
        pkt->stream_index = st->index;
        av_packet_rescale_ts(pkt, tb, st->time_base);
        if (video)
            s.video_sent += pkt->size;
        else
            s.audio_sent += pkt->size;
        if ((ret = av_interleaved_write_frame(s.oc, pkt)) < 0) {
            engine_log(LOG_ERROR, "send failed: %s", av_err2str(ret));
            s.broken = 1;
            ret = -2;
        }
        timed(video ? &s.vsend_t : &s.asend_t, t0);
    }
    pthread_mutex_unlock(&s.lock);
    av_packet_free(&pkt);
    return ret;
}

JNIEXPORT jint JNICALL FN(VideoSendPacket)(JNIEnv *env, jclass cls)
{
    return send_packet(&s.vsend, 1);
}

JNIEXPORT jint JNICALL FN(AudioSendPacket)(JNIEnv *env, jclass cls)
{
    return send_packet(&s.asend, 0);
}

/* ---------------------------------------------------------------- MP4, through MediaMuxerCore */

JNIEXPORT jint JNICALL FN(SetMuxer)(JNIEnv *env, jclass cls, jobject muxer)
{
    jclass c = (*env)->GetObjectClass(env, muxer);
    pthread_mutex_lock(&s.lock);
    if (s.muxer)
        (*env)->DeleteGlobalRef(env, s.muxer);
    s.muxer = (*env)->NewGlobalRef(env, muxer);
    s.add_video = (*env)->GetMethodID(env, c, "addVideoTrack", "([B[B)V");
    s.add_audio = (*env)->GetMethodID(env, c, "addAudioTrack", "(II[B)V");
    s.write_video = (*env)->GetMethodID(env, c, "writeVideo", "([BJZ)V");
    s.write_audio = (*env)->GetMethodID(env, c, "writeAudio", "([BJ)V");
    pthread_mutex_unlock(&s.lock);
    pthread_mutex_lock(&s.vlock);
    s.force_key = 1;
    pthread_mutex_unlock(&s.vlock);
    return 0;
}

JNIEXPORT jint JNICALL FN(ReleaseMuxer)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&s.lock);
    if (s.muxer)
        (*env)->DeleteGlobalRef(env, s.muxer);
    s.muxer = NULL;
    pthread_mutex_unlock(&s.lock);
    q_clear(&s.vmp4);
    q_clear(&s.amp4);
    return 0;
}

static jbyteArray bytes_of(JNIEnv *env, const uint8_t *data, int size)
{
    jbyteArray a = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, a, 0, size, (const jbyte *) data);
    return a;
}

/* the parameter set of type 7 (SPS) or 8 (PPS) in Annex B extradata, with its start code */
static jbyteArray parameter_set(JNIEnv *env, const uint8_t *d, int size, int type)
{
    int i, start = -1;
    for (i = 0; i + 3 < size; i++) {
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
            int begin = i > 0 && d[i - 1] == 0 ? i - 1 : i;
            if (start >= 0)
                return bytes_of(env, d + start, begin - start);
            if ((d[i + 3] & 0x1F) == type)
                start = begin;
        }
    }
    return start >= 0 ? bytes_of(env, d + start, size - start) : bytes_of(env, d, 0);
}

/* one packet handed to the muxer, its track added first (the muxer keeps the first one) */
static int write_mp4(JNIEnv *env, queue *q, int video)
{
    AVPacket *pkt = q_pop(q);
    int64_t t0 = now_us();
    jobject muxer;
    if (!pkt)
        return 0;
    pthread_mutex_lock(&s.lock);
    muxer = s.muxer ? (*env)->NewLocalRef(env, s.muxer) : NULL;
    pthread_mutex_unlock(&s.lock);
    if (muxer) {
        jbyteArray data = bytes_of(env, pkt->data, pkt->size);
        if (video) {
            int key = pkt->flags & AV_PKT_FLAG_KEY;
            pthread_mutex_lock(&s.vlock);
            if (key && s.venc) {
                jbyteArray sps = parameter_set(env, s.venc->extradata, s.venc->extradata_size, 7);
                jbyteArray pps = parameter_set(env, s.venc->extradata, s.venc->extradata_size, 8);
                pthread_mutex_unlock(&s.vlock);
                (*env)->CallVoidMethod(env, muxer, s.add_video, sps, pps);
            } else {
                pthread_mutex_unlock(&s.vlock);
            }
            (*env)->CallVoidMethod(env, muxer, s.write_video, data, (jlong) pkt->pts * 1000, (jboolean) (key != 0));
        } else {
            pthread_mutex_lock(&s.alock);
            if (s.aenc) {
                jbyteArray config = bytes_of(env, s.aenc->extradata, s.aenc->extradata_size);
                int rate = s.sample_rate, channels = s.channels;
                pthread_mutex_unlock(&s.alock);
                (*env)->CallVoidMethod(env, muxer, s.add_audio, rate, channels, config);
            } else {
                pthread_mutex_unlock(&s.alock);
            }
            (*env)->CallVoidMethod(env, muxer, s.write_audio, data, (jlong) (pkt->pts * 1000000 / s.sample_rate));
        }
        (*env)->DeleteLocalRef(env, muxer);
    }
    av_packet_free(&pkt);
    pthread_mutex_lock(&s.lock);
    timed(&s.write_t, t0);
    pthread_mutex_unlock(&s.lock);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(VideoWriteMP4)(JNIEnv *env, jclass cls)
{
    return write_mp4(env, &s.vmp4, 1);
}

JNIEXPORT jint JNICALL FN(AudioWriteMP4)(JNIEnv *env, jclass cls)
{
    return write_mp4(env, &s.amp4, 0);
}

/* ---------------------------------------------------------------- statistics */

static int average_ms(stage *st)
{
    int ms = st->runs ? (int) (st->us / st->runs / 1000) : 0;
    st->us = st->runs = 0;
    return ms;
}

/*
 * 0-3 encoded fps, kbps, width, height; 4-7 the set fps, kbps, width, height; 8 audio kbps;
 * 9-11 video, audio and total kbps sent; 12-18 ms per video pre-process, encode, send, audio
 * pre-process, encode, send and MP4 write; 19 network level (1 good, 2 fair, 3 bad); 20 video
 * packets waiting to be sent; 21 capture state (1 video came, 2 audio came)
 */
JNIEXPORT jint JNICALL FN(GetStaticsData)(JNIEnv *env, jclass cls, jintArray out)
{
    jint v[23] = {0};
    int64_t now = now_us(), waiting = q_count(&s.vsend);
    double secs;
    int n = (*env)->GetArrayLength(env, out);
    pthread_mutex_lock(&s.lock);
    secs = s.stats_us ? (now - s.stats_us) / 1e6 : 1;
    if (secs <= 0)
        secs = 1;
    v[0] = (int) (s.video_frames / secs + 0.5);
    v[1] = (int) (s.video_bytes * 8 / 1000 / secs);
    if (s.venc) {
        v[2] = s.venc->width;
        v[3] = s.venc->height;
    }
    v[4] = s.fps;
    v[5] = s.bitrate / 1000;
    v[6] = s.set_width;
    v[7] = s.set_height;
    v[8] = (int) (s.audio_bytes * 8 / 1000 / secs);
    v[9] = (int) (s.video_sent * 8 / 1000 / secs);
    v[10] = (int) (s.audio_sent * 8 / 1000 / secs);
    v[11] = v[9] + v[10];
    v[12] = average_ms(&s.vpre);
    v[13] = average_ms(&s.venc_t);
    v[14] = average_ms(&s.vsend_t);
    v[15] = average_ms(&s.apre);
    v[16] = average_ms(&s.aenc_t);
    v[17] = average_ms(&s.asend_t);
    v[18] = average_ms(&s.write_t);
    v[19] = waiting < 10 ? 1 : waiting < 30 ? 2 : 3;
    v[20] = (int) waiting;
    v[21] = (s.video_in ? 1 : 0) | (s.audio_frames_in ? 2 : 0);
    reset_stats();
    pthread_mutex_unlock(&s.lock);
    (*env)->SetIntArrayRegion(env, out, 0, n < 23 ? n : 23, v);
    return 0;
}
