/* Stand-in for the TRIP server's local JNI library libjxplocal: the natives of
 * com.talsatro.trip.jxp.internal.local.TRIPlocal call the stand-in server (class standin.Local)
 * in the same JVM. */
#include <jni.h>

static jclass local_class(JNIEnv *env)
{
	return (*env)->FindClass(env, "standin/Local");
}

JNIEXPORT void JNICALL
Java_com_talsatro_trip_jxp_internal_local_TRIPlocal_xpiInit(JNIEnv *env, jobject self)
{
	jclass cls = local_class(env);
	jmethodID m;
	if (cls == NULL || (m = (*env)->GetStaticMethodID(env, cls, "init", "(Ljava/lang/Object;)V")) == NULL)
		return;
	(*env)->CallStaticVoidMethod(env, cls, m, self);
}

JNIEXPORT jstring JNICALL
Java_com_talsatro_trip_jxp_internal_local_TRIPlocal_xpiCall(JNIEnv *env, jobject self, jstring xml)
{
	jclass cls = local_class(env);
	jmethodID m;
	if (cls == NULL || (m = (*env)->GetStaticMethodID(env, cls, "call",
			"(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;")) == NULL)
		return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, self, xml);
}

JNIEXPORT jstring JNICALL
Java_com_talsatro_trip_jxp_internal_local_TRIPlocal_kernelVersion(JNIEnv *env, jobject self)
{
	jclass cls = local_class(env);
	jmethodID m;
	if (cls == NULL || (m = (*env)->GetStaticMethodID(env, cls, "version", "()Ljava/lang/String;")) == NULL)
		return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}
