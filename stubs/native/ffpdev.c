/*
 * Stand-in for the native agent libffpdev (on a phone a JVMTI agent inside ART, which can't run
 * here). Each native of NativeBridge reports on stderr what it was handed, and does nothing more.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) Java_com_meituan_android_common_weaver_dev_tracer_NativeBridge_##name

static void print_object(JNIEnv *env, const char *prefix, jobject object) {
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = (*env)->GetMethodID(env, object_class, "toString", "()Ljava/lang/String;");
    jstring text = object ? (jstring) (*env)->CallObjectMethod(env, object, to_string) : NULL;
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    fprintf(stderr, "ffpdev: %s %s\n", prefix, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
}

static jobject call(JNIEnv *env, jobject target, const char *name, const char *signature) {
    jclass target_class = (*env)->GetObjectClass(env, target);
    return (*env)->CallObjectMethod(env, target, (*env)->GetMethodID(env, target_class, name, signature));
}

JNIEXPORT void JNICALL NATIVE(openDebug)(JNIEnv *env, jclass clazz) {
}

JNIEXPORT jboolean JNICALL NATIVE(openTrace)(JNIEnv *env, jclass clazz, jlong tag) {
    fprintf(stderr, "ffpdev: openTrace tag=%lld\n", (long long) tag);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL NATIVE(traceEvent)(JNIEnv *env, jclass clazz, jobject event) {
    print_object(env, "traceEvent", call(env, event, "toJSON", "()Lorg/json/JSONObject;"));
}

JNIEXPORT void JNICALL NATIVE(startReadingTracing)(JNIEnv *env, jclass clazz, jobject listener) {
}

JNIEXPORT void JNICALL NATIVE(registerCommon)(JNIEnv *env, jclass clazz, jobject class2MethodName) {
    jobject iterator = call(env, call(env, class2MethodName, "entrySet", "()Ljava/util/Set;"),
                            "iterator", "()Ljava/util/Iterator;");
    jclass iterator_class = (*env)->GetObjectClass(env, iterator);
    jmethodID has_next = (*env)->GetMethodID(env, iterator_class, "hasNext", "()Z");
    while ((*env)->CallBooleanMethod(env, iterator, has_next)) {
        jobject entry = call(env, iterator, "next", "()Ljava/lang/Object;");
        print_object(env, "registerCommon class", call(env, entry, "getKey", "()Ljava/lang/Object;"));
        print_object(env, "registerCommon methods", call(env, entry, "getValue", "()Ljava/lang/Object;"));
    }
}

JNIEXPORT void JNICALL NATIVE(retransformClass)(JNIEnv *env, jclass clazz, jclass target) {
    print_object(env, "retransformClass", target);
}

JNIEXPORT void JNICALL NATIVE(retransformPackage)(JNIEnv *env, jclass clazz, jstring packageName) {
    print_object(env, "retransformPackage", packageName);
}

JNIEXPORT void JNICALL NATIVE(registerHookSpecial)(JNIEnv *env, jclass clazz, jobjectArray beans) {
    static const char *names[] = {"fromClazzName", "fromMethodName", "fromSignature", "toClazzName", "toMethodName"};
    jsize count = beans ? (*env)->GetArrayLength(env, beans) : 0;
    for (jsize i = 0; i < count; i++) {
        jobject bean = (*env)->GetObjectArrayElement(env, beans, i);
        if (bean == NULL) continue;
        jclass bean_class = (*env)->GetObjectClass(env, bean);
        for (int n = 0; n < 5; n++) {
            jfieldID field = (*env)->GetFieldID(env, bean_class, names[n], "Ljava/lang/String;");
            print_object(env, names[n], (*env)->GetObjectField(env, bean, field));
        }
    }
}
