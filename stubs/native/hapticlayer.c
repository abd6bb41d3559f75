/*
 * Stand-in for the haptic device behind HapticLayer's natives: a table of effects that play,
 * pause, resume and stop; nothing vibrates, and an effect plays until it is stopped.
 */
#include <jni.h>

#define MAX_EFFECTS 16

enum { STOPPED, PLAYING, PAUSED };

struct effect {
	int handle; /* 0: slot unused */
	int effect_id;
	int priority;
	int state;
};

static struct effect effects[MAX_EFFECTS];
static int last_handle;
static int device_open;

static struct effect *find(int handle)
{
	int i;
	for (i = 0; handle != 0 && i < MAX_EFFECTS; i++)
		if (effects[i].handle == handle)
			return &effects[i];
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniOpenDevice(JNIEnv *env, jobject thiz, jobject context)
{
	device_open = 1;
	return JNI_TRUE;
}

/* Effects keep their state, so a paused effect can be resumed once the device is open again. */
JNIEXPORT void JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniCloseDevice(JNIEnv *env, jobject thiz)
{
	device_open = 0;
}

/*
 * The handle passed in is the player's last one (0 before its first play): while it is in the
 * table the effect restarts under it, else an unused or stopped slot gets a new handle. Returns 0,
 * playing nothing, when the device is closed or every slot is in use.
 */
JNIEXPORT jint JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniPlayEffect(JNIEnv *env, jobject thiz, jint handle, jint priority, jint effect_id)
{
	struct effect *e = find(handle);
	int i;

	if (!device_open)
		return 0;
	if (e == NULL) {
		/* An unused slot first, so stopped effects keep their handles as long as they can. */
		for (i = 0; e == NULL && i < MAX_EFFECTS; i++)
			if (effects[i].handle == 0)
				e = &effects[i];
		for (i = 0; e == NULL && i < MAX_EFFECTS; i++)
			if (effects[i].state == STOPPED)
				e = &effects[i];
		if (e == NULL)
			return 0;
		e->handle = ++last_handle;
	}
	e->effect_id = effect_id;
	e->priority = priority;
	e->state = PLAYING;
	return e->handle;
}

JNIEXPORT void JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniStop(JNIEnv *env, jobject thiz, jint handle)
{
	struct effect *e = find(handle);
	if (e != NULL)
		e->state = STOPPED;
}

JNIEXPORT jboolean JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniIsPlaying(JNIEnv *env, jobject thiz, jint handle)
{
	struct effect *e = find(handle);
	return e != NULL && e->state == PLAYING;
}

JNIEXPORT jboolean JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniIsPaused(JNIEnv *env, jobject thiz, jint handle)
{
	struct effect *e = find(handle);
	return e != NULL && e->state == PAUSED;
}

JNIEXPORT void JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniPause(JNIEnv *env, jobject thiz, jint handle)
{
	struct effect *e = find(handle);
	if (e != NULL && e->state == PLAYING)
		e->state = PAUSED;
}

JNIEXPORT void JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniResume(JNIEnv *env, jobject thiz, jint handle)
{
	struct effect *e = find(handle);
	if (e != NULL && device_open && e->state == PAUSED)
		e->state = PLAYING;
}

/* Forgets every effect and closes the device. */
JNIEXPORT void JNICALL Java_com_hg_gunsandglory2_hapticlayer_HapticLayer_jniTerminate(JNIEnv *env, jobject thiz)
{
	int i;
	for (i = 0; i < MAX_EFFECTS; i++)
		effects[i].handle = 0;
	device_open = 0;
}
