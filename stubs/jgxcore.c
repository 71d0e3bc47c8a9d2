/* Stand-in for the native game engine jgxcore: not the engine, only the natives of JNIApp and JNIAudio.
   Each prints what it got and calls back as the engine does; the sound is a plain 440 Hz tone. */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

#define RATE 22050

#define SAY(...) (printf("jgxcore: " __VA_ARGS__), fflush(stdout))

static int sSteps = 0, sCopies = 0;
static double sPhase = 0;

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig), args);
	va_end(args);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeSetProperty(JNIEnv *env, jobject app, jstring key, jstring value)
{
	const char *k = (*env)->GetStringUTFChars(env, key, 0), *v = (*env)->GetStringUTFChars(env, value, 0);
	SAY("property %s=%s\n", k, v);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeInit(JNIEnv *env, jobject app, jint w, jint h, jstring path, jobject audio)
{
	const char *p = (*env)->GetStringUTFChars(env, path, 0);
	SAY("init %dx%d data=%s\n", w, h, p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	call(env, audio, "reset", "(III)V", RATE, 512, 1);
	call(env, audio, "startDevice", "()V");
	call(env, app, "onDBOut", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "jgxcore: init done"));
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeStep(JNIEnv *env, jobject app)
{
	SAY("step %d\n", ++sSteps);
	call(env, app, "setEngineState", "(I)V", 100);
	if(1 == sSteps)
	{
		call(env, app, "hideSplashScreen", "()V");
	}
}

JNIEXPORT jboolean JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativeEvent(JNIEnv *env, jobject app, jstring event, jint a, jint b)
{
	const char *e = (*env)->GetStringUTFChars(env, event, 0);
	SAY("%s %d %d\n", e, a, b);
	(*env)->ReleaseStringUTFChars(env, event, e);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIApp_nativePermissionsResult(JNIEnv *env, jobject app, jint request, jobjectArray kinds, jintArray grants)
{
	jint *g = (*env)->GetIntArrayElements(env, grants, 0);
	for(int i = 0; i < (*env)->GetArrayLength(env, kinds); ++i)
	{
		const char *k = (*env)->GetStringUTFChars(env, (*env)->GetObjectArrayElement(env, kinds, i), 0);
		SAY("permission %d %s=%d\n", request, k, g[i]);
		(*env)->ReleaseStringUTFChars(env, (*env)->GetObjectArrayElement(env, kinds, i), k);
	}
	(*env)->ReleaseIntArrayElements(env, grants, g, JNI_ABORT);
}

/* 16-bit stereo PCM, paced to the sample rate as a sound device is */
JNIEXPORT void JNICALL Java_com_norterel_android_jgxcore_JNIAudio_nativeCopyBuffer(JNIEnv *env, jobject audio, jbyteArray buffer)
{
	jsize size = (*env)->GetArrayLength(env, buffer);
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, 0);
	if(0 == sCopies++)
	{
		SAY("sound buffer %d bytes\n", size);
	}
	for(int i = 0; i + 3 < size; i += 4)
	{
		short s = (short)(8000 * sin(sPhase));
		sPhase += 2 * M_PI * 440 / RATE;
		b[i] = b[i + 2] = s & 0xff;
		b[i + 1] = b[i + 3] = s >> 8;
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
	usleep(1000000L * size / 4 / RATE);
}
