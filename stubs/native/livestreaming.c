/*
 * Stand-in for the native media engine `livestreaming` (lsMediaNative's JNI entry points), written
 * from its Java callers. The log file: SetLogLevel opens it, writeLog appends to it, changeLogLevel
 * keeps the level that the engine's own lines are written at.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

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
