/*
 * Native part of com.briravex.recyclebin.Watcher: keeps watched files open so that the contents of
 * a deleted file can still be copied through its descriptor.
 */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/resource.h>

JNIEXPORT jint JNICALL Java_com_briravex_recyclebin_Watcher_openFile(JNIEnv *env, jobject self, jstring pathname) {
	const char *path = (*env)->GetStringUTFChars(env, pathname, NULL);
	int fd = open(path, O_RDONLY);
	(*env)->ReleaseStringUTFChars(env, pathname, path);
	return fd;
}

JNIEXPORT jint JNICALL Java_com_briravex_recyclebin_Watcher_copyFile(JNIEnv *env, jobject self, jint fd, jstring pathname) {
	char buffer[65536];
	ssize_t count;
	off_t offset = 0;
	jint copied = 0;
	const char *path = (*env)->GetStringUTFChars(env, pathname, NULL);
	int output = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0666);
	(*env)->ReleaseStringUTFChars(env, pathname, path);
	if (output == -1) return -1;
	while ((count = pread(fd, buffer, sizeof(buffer), offset)) > 0) {
		if (write(output, buffer, count) != count) {
			count = -1;
			break;
		}
		offset += count;
		copied += count;
	}
	if (close(output) != 0) count = -1;
	return (count < 0) ? -1 : copied;
}

JNIEXPORT void JNICALL Java_com_briravex_recyclebin_Watcher_closeFile(JNIEnv *env, jobject self, jint fd) {
	close(fd);
}

JNIEXPORT jlong JNICALL Java_com_briravex_recyclebin_Watcher_getFileSize(JNIEnv *env, jobject self, jint fd) {
	struct stat status;
	return (fstat(fd, &status) == 0) ? (jlong) status.st_size : -1;
}

JNIEXPORT jint JNICALL Java_com_briravex_recyclebin_Watcher_getMaxOpeneableFiles(JNIEnv *env, jclass type) {
	struct rlimit limit;
	if ((getrlimit(RLIMIT_NOFILE, &limit) != 0) || (limit.rlim_cur == RLIM_INFINITY) || (limit.rlim_cur > 0x7fffffff)) return 0x7fffffff;
	return (jint) limit.rlim_cur;
}
