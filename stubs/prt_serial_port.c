/*
 * Stand-in for the prt_serial_port native library, the device's driver side of
 * utils.SerialPort: it opens the device path as a plain file descriptor and sets no line
 * speed, flushes it with tcflush and closes it.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static int device_fd = -1;

JNIEXPORT jobject JNICALL Java_utils_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd == -1) {
        return NULL;
    }
    device_fd = fd;
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT jint JNICALL Java_utils_SerialPort_clear(JNIEnv *env, jclass cls)
{
    return tcflush(device_fd, TCIOFLUSH);
}

JNIEXPORT jint JNICALL Java_utils_SerialPort_close(JNIEnv *env, jclass cls)
{
    int result = close(device_fd);
    device_fd = -1;
    return result;
}
