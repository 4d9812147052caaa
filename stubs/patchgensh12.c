/*
 * Stand-in for the vendor's native patch library (libpatchgensh12) that patchgen loads,
 * written for this project. It holds only kgfpmjCommit: it writes patchgen.s in the working
 * directory, GNU assembler source with the apply list and then the rollback list, each as a
 * count and its ids in the order given. Returns 1 when the file is written, 2 when it can't be.
 */
#include <jni.h>
#include <stdio.h>

static void write_list(JNIEnv *env, FILE *out, const char *name, jintArray ids)
{
    jsize n = (*env)->GetArrayLength(env, ids);
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);

    fprintf(out, "\t.globl %s_count\n%s_count:\n\t.long %d\n", name, name, (int)n);
    fprintf(out, "\t.globl %s\n%s:\n", name, name);
    for (jsize i = 0; i < n; i++)
        fprintf(out, "\t.long %d\n", (int)id[i]);
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_patchgen_kgfpmjCommit(JNIEnv *env, jobject self,
                                                  jintArray apply, jintArray rollback)
{
    FILE *out = fopen("patchgen.s", "w");

    if (out == NULL) {
        perror("patchgen.s");
        return 2;
    }
    fputs("\t.data\n", out);
    write_list(env, out, "apply", apply);
    write_list(env, out, "rollback", rollback);
    if (ferror(out) | fclose(out)) {
        perror("patchgen.s");
        return 2;
    }
    return 1;
}
