/*
 * Stand-in for the band's signal engine, the native library "MudraAndroid" that Mudra loads.
 * The real engine can't be had here; this one only keeps what it is told and hands the band's
 * samples back to Mudra as floats (one float per byte). It recognises no gesture, pressure,
 * air-mouse, TensorFlow or calibration event, and it grants no licence.
 */
#include <jni.h>

#define CALLBACK_COUNT 8 /* FunctionType's values */
enum { ON_SNC_READY = 0, ON_IMU_ACC_NORM_DATA_READY = 1, ON_IMU_QUATERNION_DATA_READY = 2 };

struct Engine {
    jboolean callbacks[CALLBACK_COUNT];
    jint hand, calibrationMode, currentGesture, screenWidth, screenHeight, loggingSeverity;
    jfloat scale, bias;
    jboolean isCalibrationReady;
};
static struct Engine engine;

/* Starts anew: every switch off, scale 1 and bias 0. */
JNIEXPORT void JNICALL Java_RenvoRia_Mudra_initLib(JNIEnv *env, jobject mudra, jobject assets, jobject context) {
    engine = (struct Engine) {.scale = 1.0f, .bias = 0.0f};
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setLicense(JNIEnv *env, jobject mudra, jint feature, jstring text) {
}

JNIEXPORT jboolean JNICALL Java_RenvoRia_Mudra_hasLicense(JNIEnv *env, jobject mudra, jint feature) {
    return JNI_FALSE;
}

/* Calls mudra.<method>(float[]) with the samples' bytes as floats. */
static void handOn(JNIEnv *env, jobject mudra, jbyteArray samples, const char *method) {
    jsize length = (*env)->GetArrayLength(env, samples);
    jbyte *bytes = (*env)->GetByteArrayElements(env, samples, NULL);
    jfloatArray data = (*env)->NewFloatArray(env, length);
    jfloat *values = (*env)->GetFloatArrayElements(env, data, NULL);
    for (jsize i = 0; i < length; i++)
        values[i] = bytes[i];
    (*env)->ReleaseFloatArrayElements(env, data, values, 0);
    (*env)->ReleaseByteArrayElements(env, samples, bytes, JNI_ABORT);
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mudra), method, "([F)V");
    (*env)->CallVoidMethod(env, mudra, callback, data);
    (*env)->DeleteLocalRef(env, data);
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_handleImu(JNIEnv *env, jobject mudra, jbyteArray samples) {
    if (engine.callbacks[ON_IMU_ACC_NORM_DATA_READY])
        handOn(env, mudra, samples, "onImuAccNormDataReady");
    if (engine.callbacks[ON_IMU_QUATERNION_DATA_READY])
        handOn(env, mudra, samples, "onImuQuaternionDataReady");
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_handleSnc(JNIEnv *env, jobject mudra, jbyteArray samples) {
    if (engine.callbacks[ON_SNC_READY])
        handOn(env, mudra, samples, "onSncDataReady");
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setCallBack(JNIEnv *env, jobject mudra, jint callBackId, jboolean isCallBackActive) {
    if (callBackId >= 0 && callBackId < CALLBACK_COUNT)
        engine.callbacks[callBackId] = isCallBackActive;
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setHand(JNIEnv *env, jobject mudra, jint isRightHand) {
    engine.hand = isRightHand;
}

JNIEXPORT jfloatArray JNICALL Java_RenvoRia_Mudra_getProportionalCalibration(JNIEnv *env, jobject mudra) {
    jfloat values[2] = {engine.scale, engine.bias};
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, result, 0, 2, values);
    return result;
}

/* Takes a gesture's embeddings, three floats each, and answers how many it got. */
JNIEXPORT jfloat JNICALL Java_RenvoRia_Mudra_setCalibration(JNIEnv *env, jobject mudra, jint gesture, jfloatArray calibrationSetting) {
    return (jfloat) ((*env)->GetArrayLength(env, calibrationSetting) / 3);
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setProportionalCalibration(JNIEnv *env, jobject mudra, jfloat scale, jfloat bias) {
    engine.scale = scale;
    engine.bias = bias;
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setProportionalCalibrationMode(JNIEnv *env, jobject mudra, jint calibrationId) {
    engine.calibrationMode = calibrationId;
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setIsCalibrationReady(JNIEnv *env, jobject mudra, jboolean isCalibrationReady) {
    engine.isCalibrationReady = isCalibrationReady;
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_calibrateGesture(JNIEnv *env, jobject mudra, jint gesture) {
    engine.currentGesture = gesture;
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setAirMouseScreenSize(JNIEnv *env, jobject mudra, jint width, jint height) {
    engine.screenWidth = width;
    engine.screenHeight = height;
}

JNIEXPORT void JNICALL Java_RenvoRia_Mudra_setLoggingSeverity(JNIEnv *env, jobject mudra, jint loggingLevel) {
    engine.loggingSeverity = loggingLevel;
}
