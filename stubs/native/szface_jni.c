/*
 * Stand-in for libszface_jni.so, the JNI side of the native face detection library that
 * com.qihoo.face360.SZFaceDetect loads: binds its native methods to the detector in szface.c and
 * builds the FaceAttrInfo list it returns.
 */
#include <jni.h>
#include <stdlib.h>

#include "szface.h"

JNIEXPORT jint JNICALL Java_com_qihoo_face360_SZFaceDetect_FaceInit(JNIEnv *env, jobject self, jstring path) {
    if (path == NULL) {
        return -1;
    }
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    int rc = sz_init(dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return rc;
}

JNIEXPORT void JNICALL Java_com_qihoo_face360_SZFaceDetect_FaceDestroy(JNIEnv *env, jobject self) {
    sz_destroy();
}

JNIEXPORT jfloat JNICALL Java_com_qihoo_face360_SZFaceDetect_FaceFeatClassify(JNIEnv *env, jobject self,
        jfloatArray a, jfloatArray b, jint len) {
    if (a == NULL || b == NULL) {
        return 0;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    if ((*env)->GetArrayLength(env, b) < n) n = (*env)->GetArrayLength(env, b);
    if (len < n) n = len;
    jfloat *pa = (*env)->GetFloatArrayElements(env, a, NULL);
    jfloat *pb = (*env)->GetFloatArrayElements(env, b, NULL);
    float score = sz_classify(pa, pb, n);
    (*env)->ReleaseFloatArrayElements(env, a, pa, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, b, pb, JNI_ABORT);
    return score;
}

/* A List<FaceAttrInfo>, empty without faces; null before FaceInit or for an unreadable file. */
JNIEXPORT jobject JNICALL Java_com_qihoo_face360_SZFaceDetect_FaceDetect(JNIEnv *env, jobject self, jstring path) {
    if (path == NULL || !sz_is_initialized()) {
        return NULL;
    }
    sz_face *faces = malloc(sizeof(sz_face) * SZ_MAX_FACES);
    if (faces == NULL) {
        return NULL;
    }
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int count = sz_detect(file, faces, SZ_MAX_FACES);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (count < 0) {
        free(faces);
        return NULL;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID listInit = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    /* FindClass from a native method looks in the loader of SZFaceDetect's class */
    jclass infoClass = (*env)->FindClass(env, "com/qihoo/face360/FaceAttrInfo");
    if (infoClass == NULL) {
        free(faces);
        return NULL;
    }
    jmethodID infoInit = (*env)->GetMethodID(env, infoClass, "<init>", "()V");
    jfieldID rectField = (*env)->GetFieldID(env, infoClass, "rect", "[I");
    jfieldID featField = (*env)->GetFieldID(env, infoClass, "feat", "[F");
    jfieldID ageField = (*env)->GetFieldID(env, infoClass, "age", "I");
    jfieldID genderField = (*env)->GetFieldID(env, infoClass, "gender", "I");
    jfieldID glassField = (*env)->GetFieldID(env, infoClass, "glass", "I");
    jfieldID flensField = (*env)->GetFieldID(env, infoClass, "flens", "I");
    jobject list = (*env)->NewObject(env, listClass, listInit);
    for (int i = 0; i < count; i++) {
        jobject info = (*env)->NewObject(env, infoClass, infoInit);
        jintArray rect = (*env)->NewIntArray(env, 4);
        (*env)->SetIntArrayRegion(env, rect, 0, 4, faces[i].rect);
        jfloatArray feat = (*env)->NewFloatArray(env, SZ_FEAT_LEN);
        (*env)->SetFloatArrayRegion(env, feat, 0, SZ_FEAT_LEN, faces[i].feat);
        (*env)->SetObjectField(env, info, rectField, rect);
        (*env)->SetObjectField(env, info, featField, feat);
        (*env)->SetIntField(env, info, ageField, faces[i].age);
        (*env)->SetIntField(env, info, genderField, faces[i].gender);
        (*env)->SetIntField(env, info, glassField, faces[i].glass);
        (*env)->SetIntField(env, info, flensField, SZ_FEAT_LEN);
        (*env)->CallBooleanMethod(env, list, listAdd, info);
        (*env)->DeleteLocalRef(env, info);
        (*env)->DeleteLocalRef(env, rect);
        (*env)->DeleteLocalRef(env, feat);
    }
    free(faces);
    return list;
}
