/*
 * Stand-in for the native FFmpeg library player-core (libplayer-core.so), which NativeUtils and
 * NativePlayer load. Each native method is one forwarding function here that calls a static
 * method of the stand-in's Java classes with the same arguments (NativePlayer's with the player
 * first): com.zaldetra.joiplayer.stub.PlayerCore (tags, cover, info) and
 * com.zaldetra.joiplayer.stub.PlayerEngine (playback), in stubs/java. The pom builds it with gcc.
 */
#include <jni.h>

#define CORE "com/zaldetra/joiplayer/stub/PlayerCore"
#define ENGINE "com/zaldetra/joiplayer/stub/PlayerEngine"
#define STR "Ljava/lang/String;"
#define TRACK "Lcom/zaldetra/joiplayer/library/Track;"
#define TAG "Lcom/zaldetra/joiplayer/library/Tag;"
#define PLAYER "Lcom/zaldetra/joiplayer/player/NativePlayer;"

/* The class (or NULL, with the exception pending) and in *m the static method to call. */
static jclass find(JNIEnv *env, const char *cls, const char *name, const char *sig, jmethodID *m) {
    jclass k = (*env)->FindClass(env, cls);
    *m = k ? (*env)->GetStaticMethodID(env, k, name, sig) : NULL;
    return *m ? k : NULL;
}

/* ---- NativeUtils ---- */

#define UTILS(name) Java_com_zaldetra_joiplayer_util_NativeUtils_##name

JNIEXPORT jobject JNICALL UTILS(getTrack)(JNIEnv *env, jclass c, jstring path) {
    jmethodID m; jclass k = find(env, CORE, "getTrack", "(" STR ")" TRACK, &m);
    return k ? (*env)->CallStaticObjectMethod(env, k, m, path) : NULL;
}

JNIEXPORT jobject JNICALL UTILS(ffmpegGetTrack)(JNIEnv *env, jclass c, jstring path) {
    jmethodID m; jclass k = find(env, CORE, "ffmpegGetTrack", "(" STR ")" TRACK, &m);
    return k ? (*env)->CallStaticObjectMethod(env, k, m, path) : NULL;
}

JNIEXPORT jobject JNICALL UTILS(getTag)(JNIEnv *env, jclass c, jstring path) {
    jmethodID m; jclass k = find(env, CORE, "getTag", "(" STR ")" TAG, &m);
    return k ? (*env)->CallStaticObjectMethod(env, k, m, path) : NULL;
}

JNIEXPORT jboolean JNICALL UTILS(writeTag)(JNIEnv *env, jclass c, jobject tag) {
    jmethodID m; jclass k = find(env, CORE, "writeTag", "(" TAG ")Z", &m);
    return k ? (*env)->CallStaticBooleanMethod(env, k, m, tag) : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL UTILS(getCoverBytes)(JNIEnv *env, jclass c, jstring path, jstring type) {
    jmethodID m; jclass k = find(env, CORE, "getCoverBytes", "(" STR STR ")[B", &m);
    return k ? (*env)->CallStaticObjectMethod(env, k, m, path, type) : NULL;
}

#define INFO(name) \
    JNIEXPORT jstring JNICALL UTILS(name)(JNIEnv *env, jclass c) { \
        jmethodID m; jclass k = find(env, CORE, #name, "()" STR, &m); \
        return k ? (*env)->CallStaticObjectMethod(env, k, m) : NULL; \
    }

INFO(stringFromJNI)
INFO(libraryInfo)
INFO(outputInfo)
INFO(ffmpegInfo)

/* ---- NativePlayer ---- */

#define PLAYER_FN(name) Java_com_zaldetra_joiplayer_player_NativePlayer_##name

/* void name(), and void name(T value) with T's JNI type and signature letter */
#define PLAYER_VOID(name) \
    JNIEXPORT void JNICALL PLAYER_FN(name)(JNIEnv *env, jobject self) { \
        jmethodID m; jclass k = find(env, ENGINE, #name, "(" PLAYER ")V", &m); \
        if (k) (*env)->CallStaticVoidMethod(env, k, m, self); \
    }
#define PLAYER_SET(name, type, sig) \
    JNIEXPORT void JNICALL PLAYER_FN(name)(JNIEnv *env, jobject self, type value) { \
        jmethodID m; jclass k = find(env, ENGINE, #name, "(" PLAYER sig ")V", &m); \
        if (k) (*env)->CallStaticVoidMethod(env, k, m, self, value); \
    }

PLAYER_SET(initPlayer, jobject, "Landroid/content/Context;")
PLAYER_SET(setPlaybackListener, jobject, "Lcom/zaldetra/joiplayer/player/NativePlayer$PlaybackListener;")
PLAYER_VOID(play)
PLAYER_VOID(pause)
PLAYER_VOID(togglePlayState)
PLAYER_VOID(stop)
PLAYER_VOID(release)
PLAYER_VOID(stopFftThread)
PLAYER_SET(seek, jint, "I")
PLAYER_SET(setVolume, jfloat, "F")
PLAYER_SET(setResampler, jint, "I")
PLAYER_SET(setResamplerCutoff, jfloat, "F")
PLAYER_SET(setResamplerDither, jint, "I")
PLAYER_SET(setOutputBitDepth, jint, "I")
PLAYER_SET(setVisualizationEnabled, jboolean, "Z")

JNIEXPORT void JNICALL PLAYER_FN(open)(JNIEnv *env, jobject self, jstring path, jboolean autoPlay,
                                       jint trimStart, jint trimLength, jint outputMode) {
    jmethodID m; jclass k = find(env, ENGINE, "open", "(" PLAYER STR "ZIII)V", &m);
    if (k) (*env)->CallStaticVoidMethod(env, k, m, self, path, autoPlay, trimStart, trimLength, outputMode);
}

JNIEXPORT jint JNICALL PLAYER_FN(getSeekPos)(JNIEnv *env, jobject self) {
    jmethodID m; jclass k = find(env, ENGINE, "getSeekPos", "(" PLAYER ")I", &m);
    return k ? (*env)->CallStaticIntMethod(env, k, m, self) : 0;
}

JNIEXPORT jboolean JNICALL PLAYER_FN(isPlaying)(JNIEnv *env, jobject self) {
    jmethodID m; jclass k = find(env, ENGINE, "isPlaying", "(" PLAYER ")Z", &m);
    return k ? (*env)->CallStaticBooleanMethod(env, k, m, self) : JNI_FALSE;
}
