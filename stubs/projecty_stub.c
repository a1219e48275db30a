/*
 * Stand-in for libProjectY, the game's native engine and renderer, which this project does not
 * hold and does not rebuild. It takes the JNI calls of com.zalrevan.ProjectY.gf.ProjectY and
 * com.zalrevan.ProjectY.gf.GL2View and does no game work: each call appends one line, the method
 * name and then its arguments, to the file that the environment variable PROJECTY_NATIVE_LOG
 * names, or to stderr when it is not set.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define ACT(name) JNIEXPORT void JNICALL Java_com_zalrevan_ProjectY_gf_ProjectY_##name
#define VIEW(name) JNIEXPORT void JNICALL Java_com_zalrevan_ProjectY_gf_GL2View_##name
#define NO_ARGS(name) ACT(name)(JNIEnv *env, jobject self) { record(#name); }

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(const char *format, ...)
{
    const char *path = getenv("PROJECTY_NATIVE_LOG");
    va_list args;

    pthread_mutex_lock(&lock);
    FILE *out = path ? fopen(path, "a") : stderr;
    if (out) {
        va_start(args, format);
        vfprintf(out, format, args);
        va_end(args);
        fputc('\n', out);
        if (out == stderr)
            fflush(out);
        else
            fclose(out);
    }
    pthread_mutex_unlock(&lock);
}

static const char *chars(JNIEnv *env, jstring text)
{
    return text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
}

static void release(JNIEnv *env, jstring text, const char *utf)
{
    if (text)
        (*env)->ReleaseStringUTFChars(env, text, utf);
}

/* Writes the array's values, separated by commas, into buffer. */
static void join(JNIEnv *env, jintArray array, char *buffer, size_t size)
{
    jsize length = array ? (*env)->GetArrayLength(env, array) : 0;
    jint *values = array ? (*env)->GetIntArrayElements(env, array, NULL) : NULL;
    size_t used = 0;

    buffer[0] = '\0';
    for (jsize i = 0; i < length && used < size; i++)
        used += snprintf(buffer + used, size - used, i ? ",%d" : "%d", (int) values[i]);
    if (values)
        (*env)->ReleaseIntArrayElements(env, array, values, JNI_ABORT);
}

static void recordText(JNIEnv *env, const char *name, jstring text)
{
    const char *utf = chars(env, text);
    record("%s %s", name, utf);
    release(env, text, utf);
}

NO_ARGS(KeyBack)
NO_ARGS(BckTick)
NO_ARGS(AppOnCreate)
NO_ARGS(AppOnStart)
NO_ARGS(AppOnResume)
NO_ARGS(AppOnPause)
NO_ARGS(AppOnStop)
NO_ARGS(AppOnRestart)
NO_ARGS(AppOnSaveInstanceState)
NO_ARGS(AppOnDestroy)

ACT(ToLogfile)(JNIEnv *env, jobject self, jstring text) { recordText(env, "ToLogfile", text); }

ACT(AddUserAccount)(JNIEnv *env, jobject self, jstring name) { recordText(env, "AddUserAccount", name); }

ACT(SetDPI)(JNIEnv *env, jobject self, jfloat xdpi, jfloat ydpi, jint width, jint height)
{
    record("SetDPI %f %f %d %d", xdpi, ydpi, (int) width, (int) height);
}

ACT(ProcessInputText)(JNIEnv *env, jobject self, jstring text, jint cmd)
{
    const char *utf = chars(env, text);
    record("ProcessInputText %s %d", utf, (int) cmd);
    release(env, text, utf);
}

ACT(FileDownloadStatus)(JNIEnv *env, jobject self, jint status, jint total, jint current)
{
    record("FileDownloadStatus %d %d %d", (int) status, (int) total, (int) current);
}

ACT(FileDownloadUnzipStatus)(JNIEnv *env, jobject self, jint status, jint total, jint current,
                             jstring entry)
{
    const char *utf = chars(env, entry);
    record("FileDownloadUnzipStatus %d %d %d %s", (int) status, (int) total, (int) current, utf);
    release(env, entry, utf);
}

ACT(FileDownloadFinished)(JNIEnv *env, jobject self, jint status)
{
    record("FileDownloadFinished %d", (int) status);
}

VIEW(ToLogfile)(JNIEnv *env, jobject self, jstring text) { recordText(env, "ToLogfile", text); }

VIEW(MotionEvent)(JNIEnv *env, jobject self, jint type, jintArray touched, jintArray x, jintArray y)
{
    char a[256], b[256], c[256];
    join(env, touched, a, sizeof a);
    join(env, x, b, sizeof b);
    join(env, y, c, sizeof c);
    record("MotionEvent %d %s %s %s", (int) type, a, b, c);
}

VIEW(Init)(JNIEnv *env, jclass type, jstring apkPath, jstring filesDir, jstring languageCode)
{
    const char *a = chars(env, apkPath), *f = chars(env, filesDir), *l = chars(env, languageCode);
    record("Init %s %s %s", a, f, l);
    release(env, apkPath, a);
    release(env, filesDir, f);
    release(env, languageCode, l);
}

VIEW(ReInit)(JNIEnv *env, jclass type, jstring apkPath, jstring filesDir)
{
    const char *a = chars(env, apkPath), *f = chars(env, filesDir);
    record("ReInit %s %s", a, f);
    release(env, apkPath, a);
    release(env, filesDir, f);
}

VIEW(Draw)(JNIEnv *env, jclass type) { record("Draw"); }

VIEW(SetResolution)(JNIEnv *env, jclass type, jint width, jint height)
{
    record("SetResolution %d %d", (int) width, (int) height);
}
