/*
 * Native part of com.elnenia.mcs.JNI: receives descriptors passed over the Unix domain socket
 * (SCM_RIGHTS), which Java's socket channels cannot do.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* Most descriptors one message may carry (the kernel's SCM_MAX_FD). */
#define MAX_FDS_PER_MESSAGE 253

static void throwNew(JNIEnv *env, const char *className, const char *message) {
    jclass clz = (*env)->FindClass(env, className);
    if (clz != NULL) {
        (*env)->ThrowNew(env, clz, message);
    }
}

JNIEXPORT jint JNICALL Java_com_elnenia_mcs_JNI_giveMeANumber(JNIEnv *env, jclass clz) {
    return 42;
}

JNIEXPORT void JNICALL Java_com_elnenia_mcs_JNI_close(JNIEnv *env, jclass clz, jint fd) {
    close(fd);
}

/*
 * Reads descriptor messages (one data byte each) while the state expects more. Returns when no
 * message is waiting on the non-blocking socket; the caller comes back on the next select.
 */
JNIEXPORT void JNICALL Java_com_elnenia_mcs_JNI_readFileDescriptors(JNIEnv *env, jclass clz,
                                                                    jint socket, jobject state) {
    jclass stateClass = (*env)->GetObjectClass(env, state);
    jmethodID expecting = (*env)->GetMethodID(env, stateClass, "expectingMoreMessages", "()Z");
    if (expecting == NULL) {
        return;
    }
    jmethodID process = (*env)->GetMethodID(env, stateClass, "processNewFDs", "([II)V");
    if (process == NULL) {
        return;
    }

    while ((*env)->CallBooleanMethod(env, state, expecting)) {
        if ((*env)->ExceptionCheck(env)) {
            return;
        }

        char data;
        struct iovec iov = {.iov_base = &data, .iov_len = 1};
        union {
            char buf[CMSG_SPACE(MAX_FDS_PER_MESSAGE * sizeof(int))];
            struct cmsghdr align;
        } control;
        memset(&control, 0, sizeof(control));
        struct msghdr msg = {0};
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = control.buf;
        msg.msg_controllen = sizeof(control.buf);

        ssize_t n;
        do {
            n = recvmsg(socket, &msg, MSG_DONTWAIT | MSG_CMSG_CLOEXEC);
        } while (n < 0 && errno == EINTR);

        if (n < 0) {
            if (errno == EAGAIN || errno == EWOULDBLOCK) {
                return;
            }
            throwNew(env, "java/io/IOException", strerror(errno));
            return;
        }

        /* Collect the received descriptors, so none leaks on an error below. */
        jint fds[MAX_FDS_PER_MESSAGE];
        int count = 0;
        for (struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg); cmsg != NULL; cmsg = CMSG_NXTHDR(&msg, cmsg)) {
            if (cmsg->cmsg_level == SOL_SOCKET && cmsg->cmsg_type == SCM_RIGHTS) {
                int k = (cmsg->cmsg_len - CMSG_LEN(0)) / sizeof(int);
                for (int i = 0; i < k && count < MAX_FDS_PER_MESSAGE; i++) {
                    int fd;
                    memcpy(&fd, CMSG_DATA(cmsg) + i * sizeof(int), sizeof(int));
                    fds[count++] = fd;
                }
            }
        }

        if (n == 0) {
            for (int i = 0; i < count; i++) {
                close(fds[i]);
            }
            throwNew(env, "java/io/EOFException", "Connection closed while receiving file descriptors");
            return;
        }
        if (msg.msg_flags & MSG_CTRUNC) {
            for (int i = 0; i < count; i++) {
                close(fds[i]);
            }
            throwNew(env, "java/io/IOException", "Too many file descriptors in one message");
            return;
        }

        jintArray buffer = (*env)->NewIntArray(env, count);
        if (buffer == NULL) {
            for (int i = 0; i < count; i++) {
                close(fds[i]);
            }
            return;
        }
        (*env)->SetIntArrayRegion(env, buffer, 0, count, fds);
        (*env)->CallVoidMethod(env, state, process, buffer, (jint) count);
        (*env)->DeleteLocalRef(env, buffer);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
}
