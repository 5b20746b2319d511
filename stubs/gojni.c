/*
 * Stand-in for libgojni, the project's Go tunnel engine built with gomobile, which can't be had or
 * built here. It keeps each ClientConfig's fields per refnum, so every getter returns what its
 * setter stored. Mobile.start refuses a config with no remote host, as the engine has nothing to
 * dial, and otherwise only records the running config, as Mobile.stop clears it: no tunnel is
 * made and no packet is moved.
 */
#include <jni.h>
#include <stdlib.h>

enum { RemoteHost, Key, AuthKey, TOTPSecret, TunAddr, Bypass, BypassDomains, Protector, OBJECTS };
enum { RemotePort, TunFD, TunMTU, ConnTimeout, RetryTimeoutMs, NUMBERS };
enum { DnsSnoop, SniBypass, FLAGS };

typedef struct { jobject obj[OBJECTS]; jlong num[NUMBERS]; jboolean flag[FLAGS]; } config;

#define MAX_CONFIGS 65536
static config *configs[MAX_CONFIGS];
static int last_refnum;
static jobject running;

static config *cfg(JNIEnv *env, jobject self) {
    static jfieldID refnum;
    if (!refnum) refnum = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "refnum", "I");
    unsigned ref = (unsigned)(*env)->GetIntField(env, self, refnum) % MAX_CONFIGS;
    if (!configs[ref]) configs[ref] = calloc(1, sizeof(config));
    return configs[ref];
}

JNIEXPORT jint JNICALL Java_mobile_ClientConfig__1_1New(JNIEnv *env, jclass cls) {
    int ref = __atomic_add_fetch(&last_refnum, 1, __ATOMIC_SEQ_CST);
    if (ref >= MAX_CONFIGS) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "too many configs");
    return ref;
}

#define OBJECT(name, type) \
JNIEXPORT type JNICALL Java_mobile_ClientConfig_get##name(JNIEnv *env, jobject self) { \
    return (*env)->NewLocalRef(env, cfg(env, self)->obj[name]); \
} \
JNIEXPORT void JNICALL Java_mobile_ClientConfig_set##name(JNIEnv *env, jobject self, type v) { \
    config *c = cfg(env, self); \
    if (c->obj[name]) (*env)->DeleteGlobalRef(env, c->obj[name]); \
    c->obj[name] = v ? (*env)->NewGlobalRef(env, v) : NULL; \
}
#define VALUE(name, type, field) \
JNIEXPORT type JNICALL Java_mobile_ClientConfig_get##name(JNIEnv *env, jobject self) { return cfg(env, self)->field[name]; } \
JNIEXPORT void JNICALL Java_mobile_ClientConfig_set##name(JNIEnv *env, jobject self, type v) { cfg(env, self)->field[name] = v; }

OBJECT(RemoteHost, jstring)
OBJECT(Key, jstring)
OBJECT(AuthKey, jstring)
OBJECT(TOTPSecret, jstring)
OBJECT(TunAddr, jstring)
OBJECT(Bypass, jstring)
OBJECT(BypassDomains, jstring)
OBJECT(Protector, jobject)
VALUE(RemotePort, jlong, num)
VALUE(TunFD, jlong, num)
VALUE(TunMTU, jlong, num)
VALUE(ConnTimeout, jlong, num)
VALUE(RetryTimeoutMs, jlong, num)
VALUE(DnsSnoop, jboolean, flag)
VALUE(SniBypass, jboolean, flag)

JNIEXPORT jstring JNICALL Java_mobile_Mobile_version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "gojni stand-in 1.0");
}

JNIEXPORT void JNICALL Java_mobile_Mobile_start(JNIEnv *env, jclass cls, jobject config) {
    jstring host = cfg(env, config)->obj[RemoteHost];
    if (!host || !(*env)->GetStringLength(env, host)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "no remote host to dial");
        return;
    }
    if (running) (*env)->DeleteGlobalRef(env, running);
    running = (*env)->NewGlobalRef(env, config);
}

JNIEXPORT void JNICALL Java_mobile_Mobile_stop(JNIEnv *env, jclass cls) {
    if (running) (*env)->DeleteGlobalRef(env, running);
    running = NULL;
}
