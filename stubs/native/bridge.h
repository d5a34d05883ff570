/*
 * Shared by the stand-ins for the native file transfer libraries (filetransport.c, fs.c):
 * every native method hands on to a static method of a Java class in stubs/java (package
 * nativefs) that does the work.
 */
#ifndef NATIVEFS_BRIDGE_H
#define NATIVEFS_BRIDGE_H

#include <jni.h>

#define CV "Landroid/content/ContentValues;"
#define STR "Ljava/lang/String;"
#define OBJ "Ljava/lang/Object;"
#define CLS "Ljava/lang/Class;"

/* The bridge method, or NULL with a Java exception pending. */
static jmethodID bridge_method(JNIEnv *env, const char *class_name, jclass *out_class,
                               const char *name, const char *sig)
{
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls == NULL) {
        return NULL;
    }
    *out_class = cls;
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define CALL_OBJECT(bridge, name, sig, ...) do { \
        jclass cls_; \
        jmethodID m_ = bridge_method(env, bridge, &cls_, name, sig); \
        return m_ == NULL ? NULL : (*env)->CallStaticObjectMethod(env, cls_, m_, ##__VA_ARGS__); \
    } while (0)

#define CALL_LONG(bridge, name, sig, ...) do { \
        jclass cls_; \
        jmethodID m_ = bridge_method(env, bridge, &cls_, name, sig); \
        return m_ == NULL ? -1 : (*env)->CallStaticLongMethod(env, cls_, m_, ##__VA_ARGS__); \
    } while (0)

#define CALL_VOID(bridge, name, sig, ...) do { \
        jclass cls_; \
        jmethodID m_ = bridge_method(env, bridge, &cls_, name, sig); \
        if (m_ != NULL) { \
            (*env)->CallStaticVoidMethod(env, cls_, m_, ##__VA_ARGS__); \
        } \
    } while (0)

#endif
