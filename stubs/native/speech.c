/*
 * Stand-in for libspeech.so, the Pico text-to-speech JNI binding behind
 * com.altavan.speech.PicoSynthesiser (Pico is not available here). It speaks
 * with libespeak-ng instead and returns 16 kHz, 16-bit signed little-endian
 * mono PCM. Built by the Makefile here: -shared -fPIC, the JDK's include
 * folders, -pthread -lespeak-ng (Debian: libespeak-ng-dev, espeak-ng-data).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

#define OUT_RATE 16000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rate; /* espeak-ng's sample rate (22050); 0 while not initialised */

typedef struct { short *data; size_t len, cap; } Samples;

static int collect(short *wav, int n, espeak_EVENT *events) {
	Samples *s = events->user_data;
	if (wav == NULL || n <= 0) return 0;
	if (s->len + n > s->cap) {
		size_t cap = (s->len + n) * 2;
		short *p = realloc(s->data, cap * sizeof(short));
		if (p == NULL) return 1; /* stops the synthesis */
		s->data = p;
		s->cap = cap;
	}
	memcpy(s->data + s->len, wav, n * sizeof(short));
	s->len += n;
	return 0;
}

/* Initialises espeak-ng if it is not; call with the lock held. */
static int start(void) {
	if (rate <= 0) {
		rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, espeakINITIALIZE_DONT_EXIT);
		if (rate > 0) espeak_SetSynthCallback(collect);
	}
	return rate > 0;
}

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

JNIEXPORT void JNICALL Java_com_altavan_speech_PicoSynthesiser_init(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int ok = start();
	pthread_mutex_unlock(&lock);
	if (!ok) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "espeak-ng failed to initialise");
}

/* Keeps espeak-ng for the life of the process: espeak-ng 1.51 hangs in
 * espeak_Terminate once it has been initialised a second time. */
JNIEXPORT void JNICALL Java_com_altavan_speech_PicoSynthesiser_close(JNIEnv *env, jobject self) {
}

/* espeak-ng's English voices, best first (not MBROLA ones nor variants). */
JNIEXPORT jobjectArray JNICALL Java_com_altavan_speech_PicoSynthesiser_availableVoices(JNIEnv *env, jobject self) {
	jclass cls = (*env)->FindClass(env, "com/altavan/speech/Voice");
	if (cls == NULL) return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	espeak_VOICE spec = { .languages = "en" };
	const espeak_VOICE *english[64];
	int n = 0;
	pthread_mutex_lock(&lock);
	const espeak_VOICE **all = start() ? espeak_ListVoices(&spec) : NULL;
	for (int i = 0; all != NULL && all[i] != NULL && n < 64; i++)
		if (strncmp(all[i]->identifier, "mb/", 3) != 0 && strncmp(all[i]->identifier, "!v", 2) != 0)
			english[n++] = all[i];
	jobjectArray voices = (*env)->NewObjectArray(env, n, cls, NULL);
	for (int i = 0; voices != NULL && i < n; i++) {
		char sort[8];
		snprintf(sort, sizeof sort, "%03d", i);
		jstring name = (*env)->NewStringUTF(env, english[i]->name);
		jobject v = (*env)->NewObject(env, cls, ctor, name, (*env)->NewStringUTF(env, sort), name);
		(*env)->SetObjectArrayElement(env, voices, i, v);
	}
	pthread_mutex_unlock(&lock);
	return voices;
}

JNIEXPORT jbyteArray JNICALL Java_com_altavan_speech_PicoSynthesiser_speak(JNIEnv *env, jobject self, jstring voiceKey, jstring text) {
	const char *key = voiceKey ? (*env)->GetStringUTFChars(env, voiceKey, NULL) : NULL;
	const char *markup = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	const char *m = markup ? markup : "";
	char *plain = malloc(strlen(m) + 1), *o = plain;
	int speed = 100, pitch = 100, volume = 100, in_rate = 0;
	Samples s = { NULL, 0, 0 };
	if (plain == NULL) goto done;

	/* Drop the Pico tags, keeping the levels of <speed>, <pitch> and <volume> */
	for (const char *p = m; *p; p++) {
		const char *end = *p == '<' ? strchr(p, '>') : NULL;
		if (end == NULL) { *o++ = *p; continue; }
		const char *level = strstr(p, "level=");
		if (level != NULL && level < end) {
			int v = atoi(level + 7);
			if (strncmp(p + 1, "speed", 5) == 0) speed = v;
			else if (strncmp(p + 1, "pitch", 5) == 0) pitch = v;
			else if (strncmp(p + 1, "volume", 6) == 0) volume = v;
		}
		p = end;
	}
	*o = '\0';

	pthread_mutex_lock(&lock);
	if (start()) {
		if (key == NULL || *key == '\0' || espeak_SetVoiceByName(key) != EE_OK) espeak_SetVoiceByName("en");
		espeak_SetParameter(espeakRATE, clamp(espeakRATE_NORMAL * speed / 100, espeakRATE_MINIMUM, espeakRATE_MAXIMUM), 0);
		espeak_SetParameter(espeakPITCH, clamp(pitch / 2, 0, 100), 0);
		espeak_SetParameter(espeakVOLUME, clamp(volume, 0, 200), 0);
		espeak_Synth(plain, strlen(plain) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, &s);
	}
	in_rate = rate;
	pthread_mutex_unlock(&lock);

done:;
	/* Resample to 16 kHz by linear interpolation, as little-endian bytes */
	size_t n = in_rate > 0 ? s.len * OUT_RATE / in_rate : 0;
	jbyte *pcm = malloc(2 * n + 1);
	if (pcm == NULL) n = 0;
	for (size_t i = 0; i < n; i++) {
		long long pos = (long long) i * in_rate;
		size_t j = pos / OUT_RATE;
		long frac = pos % OUT_RATE;
		long next = j + 1 < s.len ? s.data[j + 1] : s.data[j];
		int v = (int) ((s.data[j] * (OUT_RATE - frac) + next * frac) / OUT_RATE);
		pcm[2 * i] = (jbyte) (v & 0xff);
		pcm[2 * i + 1] = (jbyte) ((v >> 8) & 0xff);
	}
	jbyteArray result = (*env)->NewByteArray(env, (jsize) (2 * n));
	if (result != NULL && n > 0) (*env)->SetByteArrayRegion(env, result, 0, (jsize) (2 * n), pcm);
	free(pcm);
	free(s.data);
	free(plain);
	if (key) (*env)->ReleaseStringUTFChars(env, voiceKey, key);
	if (markup) (*env)->ReleaseStringUTFChars(env, text, markup);
	return result;
}
