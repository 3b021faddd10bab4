/*
 * Stand-in for the Windows "processlist" library of com.calvonex.WaitForProcessExit, for Linux:
 * inTaskList(name) returns how many running processes have that name, read from /proc.
 * A process's name is its command name (/proc/PID/stat) or the last part of its argv[0];
 * zombies are not running and are not counted.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

/* Reads up to size-1 bytes of a /proc file into buf; returns the length, or -1. */
static int readProcFile(const char *pid, const char *file, char *buf, size_t size)
{
    char path[64];
    FILE *f;
    size_t n;

    snprintf(path, sizeof path, "/proc/%s/%s", pid, file);
    f = fopen(path, "r");
    if (f == NULL)
        return -1;
    n = fread(buf, 1, size - 1, f);
    fclose(f);
    buf[n] = '\0';
    return (int)n;
}

static int hasName(const char *pid, const char *name)
{
    char buf[4096];
    char *open, *close, *base;

    /* stat: "PID (COMM) STATE ..."; COMM may itself hold ')' */
    if (readProcFile(pid, "stat", buf, sizeof buf) <= 0)
        return 0;
    open = strchr(buf, '(');
    close = strrchr(buf, ')');
    if (open == NULL || close == NULL || close[1] == '\0' || close[2] == 'Z')
        return 0;
    *close = '\0';
    if (strcmp(open + 1, name) == 0)
        return 1;

    /* the kernel cuts COMM to 15 characters: longer names are matched on argv[0] */
    if (readProcFile(pid, "cmdline", buf, sizeof buf) <= 0)
        return 0;
    base = strrchr(buf, '/');
    return strcmp(base != NULL ? base + 1 : buf, name) == 0;
}

JNIEXPORT jint JNICALL
Java_com_calvonex_WaitForProcessExit_inTaskList(JNIEnv *env, jclass cls, jstring key)
{
    const char *name;
    DIR *proc;
    struct dirent *e;
    jint count = 0;

    name = (*env)->GetStringUTFChars(env, key, NULL);
    if (name == NULL)
        return 0;
    proc = opendir("/proc");
    if (proc != NULL)
    {
        while ((e = readdir(proc)) != NULL)
        {
            if (isdigit((unsigned char)e->d_name[0]) && hasName(e->d_name, name))
                count++;
        }
        closedir(proc);
    }
    (*env)->ReleaseStringUTFChars(env, key, name);
    return count;
}
