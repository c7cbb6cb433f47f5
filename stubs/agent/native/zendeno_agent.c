/*
 * Stand-in for the native JVMTI agent's library (the host program, not part of this project and
 * not rebuilt here). It implements the native methods of com.zendeno.agent.Agent plainly, and
 * NativeAgentMethods.register0, which binds them with RegisterNatives:
 *   - getCounter is a clock: CLOCK_MONOTONIC in microseconds; getVmStartTime is the counter when
 *     this library was loaded;
 *   - the agent always runs offline (there is no front end); getPortAndIpv6 gives the port from
 *     the system property zendeno.standin.port (default 25000);
 *   - runOfflineComm0 listens on that port on the loopback interface and closes each connection
 *     it accepts;
 *   - there are no native thread managers (getJavaThreadManagers0 gives an empty array), no
 *     object tags and no snapshot: the calls that would feed them keep nothing.
 * The stand-in's Java part (stubs/agent/java) loads it with System.load.
 */
#include <jni.h>
#include <dlfcn.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define AGENT_TABLE_ID 18
#define DEFAULT_PORT 25000

static jlong startCounter;
static jboolean hasShutdownActions;

static jlong counter(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000000 + now.tv_nsec / 1000;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    startCounter = counter();
    return JNI_VERSION_1_8;
}

static void JNICALL registerComponentType(JNIEnv *env, jclass cls, jclass clazz,
                                          jstring componentType, jint parentId) {
}

static void JNICALL registerDisplayName(JNIEnv *env, jclass cls, jclass clazz,
                                        jstring displayName, jstring dimension, jint kind,
                                        jboolean sizeInBytes) {
}

static void JNICALL addBookmark(JNIEnv *env, jclass cls, jstring bookmark) {
    const char *text = (*env)->GetStringUTFChars(env, bookmark, NULL);
    fprintf(stderr, "ZendeNo> Bookmark: %s\n", text);
    (*env)->ReleaseStringUTFChars(env, bookmark, text);
}

static void JNICALL setThreadName(JNIEnv *env, jclass cls, jobject thread, jstring name) {
}

/* The stand-in always starts from a config file. */
static jboolean JNICALL hasStartupConfig(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

static void JNICALL retransformClasses(JNIEnv *env, jclass cls, jobjectArray classNames) {
}

static void JNICALL runnableSleep(JNIEnv *env, jclass cls, jint millis) {
    struct timespec duration = {millis / 1000, (long) (millis % 1000) * 1000000};
    nanosleep(&duration, NULL);
}

static jint JNICALL getStoredDeadTreeCount(JNIEnv *env, jclass cls) {
    return 0;
}

static jint port(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "zendeno.standin.port");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (value == NULL) {
        return DEFAULT_PORT;
    }
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    jint result = atoi(text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return result;
}

static void JNICALL runOfflineComm0(JNIEnv *env, jclass cls, jobject collector, jint listenPort) {
    int server = socket(AF_INET, SOCK_STREAM, 0);
    int reuse = 1;
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &reuse, sizeof(reuse));
    struct sockaddr_in address;
    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    address.sin_port = htons((unsigned short) listenPort);
    if (bind(server, (struct sockaddr *) &address, sizeof(address)) != 0 || listen(server, 5) != 0) {
        fprintf(stderr, "ZendeNo> Offline listener can't listen on port %d\n", (int) listenPort);
        close(server);
        return;
    }
    for (;;) {
        int connection = accept(server, NULL, NULL);
        if (connection >= 0) {
            close(connection);
        }
    }
}

static jlong JNICALL getCounter(JNIEnv *env, jclass cls) {
    return counter();
}

static void JNICALL setOverrideThreadStatus0(JNIEnv *env, jclass cls, jlong manager, jint status) {
}

static void JNICALL resetOverrideThreadStatus0(JNIEnv *env, jclass cls, jlong manager) {
}

static jboolean JNICALL isOffline(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

static jint JNICALL getPortAndIpv6(JNIEnv *env, jclass cls) {
    return port(env);
}

static jboolean JNICALL isFullyRetransformable(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

static jlong JNICALL getVmStartTime(JNIEnv *env, jclass cls) {
    return startCounter;
}

static void JNICALL registerThreadStart(JNIEnv *env, jclass cls, jobject thread,
                                        jobject threadGroup, jint daemon, jstring name) {
}

static jlong JNICALL getTag(JNIEnv *env, jclass cls, jobject obj, jboolean forVirtualThreads) {
    return 0;
}

/* The path of this library. */
static jstring JNICALL getAgentPath0(JNIEnv *env, jclass cls) {
    Dl_info info;
    if (dladdr((void *) getAgentPath0, &info) == 0 || info.dli_fname == NULL) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, info.dli_fname);
}

static jboolean JNICALL hasHeapDump(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

static void JNICALL setClassProbeRecording(JNIEnv *env, jclass cls, jboolean recording) {
}

static jobjectArray JNICALL getJavaThreadManagers0(JNIEnv *env, jclass cls) {
    jclass platform = (*env)->FindClass(env, "com/zendeno/agent/ZendeNoThreadManager$Platform");
    return platform == NULL ? NULL : (*env)->NewObjectArray(env, 0, platform, NULL);
}

static void JNICALL setConfigModification(JNIEnv *env, jclass cls, jstring key, jstring value) {
}

static void JNICALL setThreadTracking(JNIEnv *env, jclass cls, jboolean enabled) {
}

static void JNICALL setVirtualThreadTracking(JNIEnv *env, jclass cls, jboolean enabled) {
}

static void JNICALL setIgnoredVThread(JNIEnv *env, jclass cls, jlong javaThreadId) {
}

/* Returns the previous value. */
static jboolean JNICALL setHasShutdownActions(JNIEnv *env, jclass cls, jboolean value) {
    jboolean previous = hasShutdownActions;
    hasShutdownActions = value;
    return previous;
}

static void JNICALL setExceptionRecording(JNIEnv *env, jclass cls, jboolean recording) {
}

static void JNICALL updateExceptionConfig(JNIEnv *env, jclass cls, jboolean isAdd) {
}

static JNINativeMethod agentMethods[] = {
    {"registerComponentType", "(Ljava/lang/Class;Ljava/lang/String;I)V", (void *) registerComponentType},
    {"registerDisplayName", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;IZ)V", (void *) registerDisplayName},
    {"addBookmark", "(Ljava/lang/String;)V", (void *) addBookmark},
    {"setThreadName", "(Ljava/lang/Thread;Ljava/lang/String;)V", (void *) setThreadName},
    {"hasStartupConfig", "()Z", (void *) hasStartupConfig},
    {"retransformClasses", "([Ljava/lang/String;)V", (void *) retransformClasses},
    {"runnableSleep", "(I)V", (void *) runnableSleep},
    {"getStoredDeadTreeCount", "()I", (void *) getStoredDeadTreeCount},
    {"runOfflineComm0", "(Ljava/lang/Object;I)V", (void *) runOfflineComm0},
    {"getCounter", "()J", (void *) getCounter},
    {"setOverrideThreadStatus0", "(JI)V", (void *) setOverrideThreadStatus0},
    {"resetOverrideThreadStatus0", "(J)V", (void *) resetOverrideThreadStatus0},
    {"isOffline", "()Z", (void *) isOffline},
    {"getPortAndIpv6", "()I", (void *) getPortAndIpv6},
    {"isFullyRetransformable", "()Z", (void *) isFullyRetransformable},
    {"getVmStartTime", "()J", (void *) getVmStartTime},
    {"registerThreadStart", "(Ljava/lang/Thread;Ljava/lang/Object;ILjava/lang/String;)V", (void *) registerThreadStart},
    {"getTag", "(Ljava/lang/Object;Z)J", (void *) getTag},
    {"getAgentPath0", "()Ljava/lang/String;", (void *) getAgentPath0},
    {"hasHeapDump", "()Z", (void *) hasHeapDump},
    {"setClassProbeRecording", "(Z)V", (void *) setClassProbeRecording},
    {"getJavaThreadManagers0", "()[Lcom/zendeno/agent/ZendeNoThreadManager$Platform;", (void *) getJavaThreadManagers0},
    {"setConfigModification", "(Ljava/lang/String;Ljava/lang/String;)V", (void *) setConfigModification},
    {"setThreadTracking", "(Z)V", (void *) setThreadTracking},
    {"setVirtualThreadTracking", "(Z)V", (void *) setVirtualThreadTracking},
    {"setIgnoredVThread", "(J)V", (void *) setIgnoredVThread},
    {"setHasShutdownActions", "(Z)Z", (void *) setHasShutdownActions},
    {"setExceptionRecording", "(Z)V", (void *) setExceptionRecording},
    {"updateExceptionConfig", "(Z)V", (void *) updateExceptionConfig},
};

JNIEXPORT void JNICALL Java_com_zendeno_agent_NativeAgentMethods_register0(JNIEnv *env, jclass cls,
                                                                          jclass target, jint tableId) {
    if (tableId != AGENT_TABLE_ID) {
        jclass error = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        (*env)->ThrowNew(env, error, "unknown native method table");
        return;
    }
    (*env)->RegisterNatives(env, target, agentMethods,
                            sizeof(agentMethods) / sizeof(agentMethods[0]));
}
