/*
 * Stand-in for the native library controljni that co.obvolio.Control loads. It holds no value
 * and decodes nothing: each getter returns the Java system property named after it
 * ("control.getStringNN"), which the run sets to point at the local stand-ins, or null.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
			(*env)->NewStringUTF(env, name));
}

#define GETTER(n) JNIEXPORT jstring JNICALL Java_co_obvolio_Control_getString##n(JNIEnv *env, \
		jclass cls) { return property(env, "control.getString" #n); }

GETTER(001) GETTER(002) GETTER(01) GETTER(02) GETTER(04) GETTER(05)
GETTER(10) GETTER(11) GETTER(12)
GETTER(20) GETTER(21) GETTER(22) GETTER(23) GETTER(24)
GETTER(30) GETTER(31) GETTER(32) GETTER(33) GETTER(34) GETTER(35) GETTER(36)
GETTER(4242)
