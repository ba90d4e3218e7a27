/* Stand-in for libgarmevex_loader.so, the game port's native runtime, which can't be had here.
 * It holds only the natives that MainActivity calls and keeps what they hand it: the log file,
 * the held-button mask, both sticks' axes, the paused flag, whether a surface is set, and the
 * activity. Every change is written to the log as one line, so a run can read what the game
 * receives. nativeStart loads the game module and reports whether it loaded; no game runs. */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;
static char *log_path;
static jlong held;
static float sticks[2][2];
static jboolean paused, surface_set;
static jobject activity;

static void log_line(const char *format, ...) {
    va_list args;
    pthread_mutex_lock(&lock);
    if (log_file) {
        va_start(args, format);
        vfprintf(log_file, format, args);
        va_end(args);
        fputc('\n', log_file);
        fflush(log_file);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeInitLog(
        JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (!log_path || strcmp(log_path, p) != 0) {
        if (log_file) fclose(log_file);
        free(log_path);
        log_path = strdup(p);
        log_file = fopen(p, "a");
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeLogLine(
        JNIEnv *env, jclass cls, jstring line) {
    const char *s = (*env)->GetStringUTFChars(env, line, NULL);
    log_line("%s", s);
    (*env)->ReleaseStringUTFChars(env, line, s);
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeSetActivity(
        JNIEnv *env, jclass cls, jobject a) {
    if (activity) (*env)->DeleteGlobalRef(env, activity);
    activity = a ? (*env)->NewGlobalRef(env, a) : NULL;
    log_line("activity %s", activity ? "set" : "cleared");
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeSetSurface(
        JNIEnv *env, jclass cls, jobject surface) {
    surface_set = surface != NULL;
    log_line("surface %s", surface_set ? "set" : "cleared");
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeSetPaused(
        JNIEnv *env, jclass cls, jboolean p) {
    paused = p;
    log_line("paused=%d", paused);
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeSetButton(
        JNIEnv *env, jclass cls, jlong mask, jboolean down) {
    held = down ? (held | mask) : (held & ~mask);
    log_line("button mask=0x%llx %s held=0x%llx", (unsigned long long) mask,
             down ? "down" : "up", (unsigned long long) held);
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeSetStick(
        JNIEnv *env, jclass cls, jint stick, jfloat x, jfloat y) {
    if (stick < 0 || stick > 1) return;
    sticks[stick][0] = x;
    sticks[stick][1] = y;
    log_line("stick %d x=%.3f y=%.3f", stick, x, y);
}

JNIEXPORT void JNICALL Java_com_garmevex_port_MainActivity_nativeAudioDeviceChanged(
        JNIEnv *env, jclass cls) {
    log_line("audio device changed");
}

JNIEXPORT jboolean JNICALL Java_com_garmevex_port_MainActivity_nativeStart(
        JNIEnv *env, jclass cls, jstring module, jstring romfs, jstring save) {
    const char *m = (*env)->GetStringUTFChars(env, module, NULL);
    const char *r = (*env)->GetStringUTFChars(env, romfs, NULL);
    const char *s = (*env)->GetStringUTFChars(env, save, NULL);
    void *game = dlopen(m, RTLD_NOW);
    log_line("nativeStart module=%s romfs=%s save=%s: %s", m, r, s,
             game ? "module loaded" : dlerror());
    (*env)->ReleaseStringUTFChars(env, module, m);
    (*env)->ReleaseStringUTFChars(env, romfs, r);
    (*env)->ReleaseStringUTFChars(env, save, s);
    return game != NULL;
}
