/*
 * Stand-in for the native engine libspeedifysdk (not the real daemon). Every native method of
 * com.zaldera.speedifysdk.NativeCalls is forwarded to the static method of the same name in the
 * Java stand-in class stubs.engine.Engine (stubs/java), which does all the work. The class is
 * looked up on each call from the calling native method, so it comes from the class loader that
 * loaded NativeCalls; nothing is cached.
 */
#include <jni.h>

#define ENGINE "stubs/engine/Engine"

static jmethodID engine_method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, ENGINE);
    if (*cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT void JNICALL Java_com_zaldera_speedifysdk_NativeCalls_createSDK(JNIEnv *env, jclass c, jstring host, jint port) {
    jclass cls; jmethodID m = engine_method(env, &cls, "createSDK", "(Ljava/lang/String;I)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, host, port);
}

JNIEXPORT void JNICALL Java_com_zaldera_speedifysdk_NativeCalls_destroySDK(JNIEnv *env, jclass c) {
    jclass cls; jmethodID m = engine_method(env, &cls, "destroySDK", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT void JNICALL Java_com_zaldera_speedifysdk_NativeCalls_setUuid(JNIEnv *env, jclass c, jstring uuid) {
    jclass cls; jmethodID m = engine_method(env, &cls, "setUuid", "(Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, uuid);
}

JNIEXPORT void JNICALL Java_com_zaldera_speedifysdk_NativeCalls_subscribeRawMessage(JNIEnv *env, jclass c, jstring name) {
    jclass cls; jmethodID m = engine_method(env, &cls, "subscribeRawMessage", "(Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, name);
}

JNIEXPORT void JNICALL Java_com_zaldera_speedifysdk_NativeCalls_sendRawMessage(JNIEnv *env, jclass c, jstring name, jstring payload) {
    jclass cls; jmethodID m = engine_method(env, &cls, "sendRawMessage", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, name, payload);
}

JNIEXPORT void JNICALL Java_com_zaldera_speedifysdk_NativeCalls_startSDKEventThread(JNIEnv *env, jclass c, jobject listener) {
    jclass cls; jmethodID m = engine_method(env, &cls, "startSDKEventThread", "(Ljava/lang/Object;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, listener);
}

JNIEXPORT void JNICALL Java_com_zaldera_speedifysdk_NativeCalls_stopSDKEventThread(JNIEnv *env, jclass c) {
    jclass cls; jmethodID m = engine_method(env, &cls, "stopSDKEventThread", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jboolean JNICALL Java_com_zaldera_speedifysdk_NativeCalls_daemonStopped(JNIEnv *env, jclass c) {
    jclass cls; jmethodID m = engine_method(env, &cls, "daemonStopped", "()Z");
    return m != NULL ? (*env)->CallStaticBooleanMethod(env, cls, m) : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_zaldera_speedifysdk_NativeCalls_getAppBlockerSettings(JNIEnv *env, jclass c) {
    jclass cls; jmethodID m = engine_method(env, &cls, "getAppBlockerSettings", "()Ljava/lang/String;");
    return m != NULL ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zaldera_speedifysdk_NativeCalls_zalderaMain(JNIEnv *env, jclass c, jstring filesDir,
        jstring dataDir, jstring sdkInt, jstring host, jint port) {
    jclass cls; jmethodID m = engine_method(env, &cls, "zalderaMain",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I");
    return m != NULL ? (*env)->CallStaticIntMethod(env, cls, m, filesDir, dataDir, sdkInt, host, port) : -1;
}
