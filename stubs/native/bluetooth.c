/*
 * Stand-in for libbluetooth.so, the Bluetooth serial (RFCOMM) JNI binding
 * behind com.altavan.bluetooth (these machines have no Bluetooth radio).
 * The paired devices are listed in the file the program passes to paired()
 * (<cfg>/ble.properties), one key per line:
 *   device.<n>.name=EDBOT-MINI
 *   device.<n>.address=00:16:53:00:00:01
 *   device.<n>.port=50001      (TCP port on 127.0.0.1 of that robot's stand-in)
 * connect() opens a TCP connection to that port; the socket fd is the handle.
 * Build: make -C stubs/native (see the Makefile there).
 */
#include <jni.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_DEVICES 64

typedef struct { char key[32]; char name[128]; long long address; int port; int hasAddress; } Device;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Device devices[MAX_DEVICES];
static int deviceCount;
static char lastPath[4096];

static void throwIO(JNIEnv *env, const char *what) {
  char msg[256];
  int e = errno;
  if (e) snprintf(msg, sizeof msg, "%s: %s", what, strerror(e));
  else snprintf(msg, sizeof msg, "%s", what);
  jclass c = (*env)->FindClass(env, "java/io/IOException");
  if (c) (*env)->ThrowNew(env, c, msg);
}

static long long parseAddress(const char *s) {
  char hex[32];
  int n = 0;
  for (; *s && n < 31; s++) if (*s != ':') hex[n++] = *s;
  hex[n] = 0;
  return strtoll(hex, NULL, 16);
}

static char *trim(char *s) {
  while (*s == ' ' || *s == '\t') s++;
  char *e = s + strlen(s);
  while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = 0;
  return s;
}

/* Reads the device list from path into devices[] (caller holds lock). */
static void readDevices(const char *path) {
  deviceCount = 0;
  if (path != lastPath) snprintf(lastPath, sizeof lastPath, "%s", path);
  FILE *f = fopen(path, "r");
  if (!f) return;
  char line[512];
  while (fgets(line, sizeof line, f)) {
    char *s = trim(line), *eq = strchr(s, '=');
    if (strncmp(s, "device.", 7) != 0 || !eq) continue;
    *eq = 0;
    char *key = s + 7, *dot = strchr(key, '.'), *value = trim(eq + 1);
    if (!dot) continue;
    *dot = 0;
    char *field = trim(dot + 1);
    int i = 0;
    while (i < deviceCount && strcmp(devices[i].key, key) != 0) i++;
    if (i == deviceCount) {
      if (deviceCount == MAX_DEVICES) continue;
      memset(&devices[i], 0, sizeof devices[i]);
      snprintf(devices[i].key, sizeof devices[i].key, "%s", key);
      deviceCount++;
    }
    if (strcmp(field, "name") == 0) snprintf(devices[i].name, sizeof devices[i].name, "%s", value);
    else if (strcmp(field, "address") == 0) { devices[i].address = parseAddress(value); devices[i].hasAddress = 1; }
    else if (strcmp(field, "port") == 0) devices[i].port = atoi(value);
  }
  fclose(f);
}

static int portOf(long long address) {
  for (int i = 0; i < deviceCount; i++)
    if (devices[i].hasAddress && devices[i].address == address) return devices[i].port;
  return 0;
}

JNIEXPORT jboolean JNICALL Java_com_altavan_bluetooth_Bluetooth_available(JNIEnv *env, jobject self) {
  return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_com_altavan_bluetooth_Bluetooth_paired(JNIEnv *env, jobject self, jstring cfgPath) {
  jclass cls = (*env)->FindClass(env, "com/altavan/bluetooth/BluetoothDevice");
  if (!cls) return NULL;
  jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;J)V");
  if (!ctor) return NULL;
  const char *path = cfgPath ? (*env)->GetStringUTFChars(env, cfgPath, NULL) : NULL;
  pthread_mutex_lock(&lock);
  readDevices(path ? path : "");
  if (path) (*env)->ReleaseStringUTFChars(env, cfgPath, path);
  int n = 0;
  Device listed[MAX_DEVICES];
  for (int i = 0; i < deviceCount; i++)
    if (devices[i].hasAddress) listed[n++] = devices[i];
  pthread_mutex_unlock(&lock);
  jobjectArray result = (*env)->NewObjectArray(env, n, cls, NULL);
  for (int i = 0; result && i < n; i++) {
    jstring name = (*env)->NewStringUTF(env, listed[i].name);
    jobject device = (*env)->NewObject(env, cls, ctor, name, (jlong)listed[i].address);
    if (!device) return NULL;
    (*env)->SetObjectArrayElement(env, result, i, device);
    (*env)->DeleteLocalRef(env, device);
    (*env)->DeleteLocalRef(env, name);
  }
  return result;
}

JNIEXPORT jlong JNICALL Java_com_altavan_bluetooth_SerialConnection_connect(JNIEnv *env, jobject self, jlong address, jint channel) {
  pthread_mutex_lock(&lock);
  int port = portOf(address);
  if (!port) { readDevices(lastPath); port = portOf(address); }
  pthread_mutex_unlock(&lock);
  if (!port) { errno = 0; throwIO(env, "Device not paired or has no port"); return 0; }
  int fd = socket(AF_INET, SOCK_STREAM, 0);
  if (fd < 0) { throwIO(env, "socket"); return 0; }
  struct sockaddr_in sa;
  memset(&sa, 0, sizeof sa);
  sa.sin_family = AF_INET;
  sa.sin_port = htons((unsigned short)port);
  sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  if (connect(fd, (struct sockaddr *)&sa, sizeof sa) != 0) {
    int e = errno;
    close(fd);
    errno = e;
    throwIO(env, "connect");
    return 0;
  }
  return fd;
}

JNIEXPORT void JNICALL Java_com_altavan_bluetooth_SerialConnection_close(JNIEnv *env, jobject self, jlong handle) {
  if (handle > 0) close((int)handle);
}

JNIEXPORT jint JNICALL Java_com_altavan_bluetooth_SerialInputStream_available(JNIEnv *env, jobject self, jlong handle) {
  int n = 0;
  if (ioctl((int)handle, FIONREAD, &n) != 0) { throwIO(env, "available"); return 0; }
  return n;
}

static ssize_t recvSome(int fd, void *buf, size_t len) {
  ssize_t r;
  do r = recv(fd, buf, len, 0); while (r < 0 && errno == EINTR);
  return r;
}

JNIEXPORT jint JNICALL Java_com_altavan_bluetooth_SerialInputStream_read(JNIEnv *env, jobject self, jlong handle) {
  unsigned char b;
  ssize_t r = recvSome((int)handle, &b, 1);
  if (r < 0) { throwIO(env, "read"); return -1; }
  return r == 0 ? -1 : b;
}

JNIEXPORT jint JNICALL Java_com_altavan_bluetooth_SerialInputStream_readn(JNIEnv *env, jobject self, jlong handle, jbyteArray b, jint off, jint len) {
  jbyte buf[8192];
  if (len > (jint)sizeof buf) len = sizeof buf;
  ssize_t r = recvSome((int)handle, buf, len);
  if (r < 0) { throwIO(env, "read"); return -1; }
  if (r == 0) return -1;
  (*env)->SetByteArrayRegion(env, b, off, (jsize)r, buf);
  return (jint)r;
}

static int sendAll(int fd, const jbyte *buf, size_t len) {
  while (len > 0) {
    ssize_t w = send(fd, buf, len, MSG_NOSIGNAL);
    if (w < 0 && errno == EINTR) continue;
    if (w < 0) return -1;
    buf += w;
    len -= w;
  }
  return 0;
}

JNIEXPORT void JNICALL Java_com_altavan_bluetooth_SerialOutputStream_write(JNIEnv *env, jobject self, jlong handle, jint b) {
  jbyte c = (jbyte)b;
  if (sendAll((int)handle, &c, 1) != 0) throwIO(env, "write");
}

JNIEXPORT void JNICALL Java_com_altavan_bluetooth_SerialOutputStream_writen(JNIEnv *env, jobject self, jlong handle, jbyteArray b, jint off, jint len) {
  jbyte buf[8192];
  while (len > 0) {
    jint n = len < (jint)sizeof buf ? len : (jint)sizeof buf;
    (*env)->GetByteArrayRegion(env, b, off, n, buf);
    if ((*env)->ExceptionCheck(env)) return;
    if (sendAll((int)handle, buf, n) != 0) { throwIO(env, "write"); return; }
    off += n;
    len -= n;
  }
}
