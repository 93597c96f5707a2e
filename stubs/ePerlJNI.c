/*
 * Stand-in for the native library of altera.ipbu.flowbase.perl.ePerlJNI, which can't be had. It
 * implements the natives that ePerlJNI calls by embedding Perl through Debian's libperl-dev
 * (perlembed), so Perl itself does the work. decryptPerlBuffer and decryptPerlFile are left
 * unimplemented. The Maven build compiles it into the classes folder as libePerlJNI.so.
 */
#include <jni.h>
#include <EXTERN.h>
#include <perl.h>
#include <dlfcn.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>

EXTERN_C void boot_DynaLoader(pTHX_ CV *cv);
extern char **environ;

static PerlInterpreter *my_perl = NULL;
static char **perl_argv = NULL;
static int perl_argc = 0;

static void xs_init(pTHX)
{
    newXS("DynaLoader::boot_DynaLoader", boot_DynaLoader, __FILE__);
}

static void free_argv(void)
{
    for (int i = 0; i < perl_argc; i++)
        free(perl_argv[i]);
    free(perl_argv);
    perl_argv = NULL;
    perl_argc = 0;
}

/* Destroys the interpreter, running its END blocks. */
static void stop_perl(void)
{
    PERL_SET_CONTEXT(my_perl);
    perl_destruct(my_perl);
    perl_free(my_perl);
    my_perl = NULL;
    free_argv();
}

/* Starts an interpreter from the copied argv; returns a negative number when it fails. */
static int start_perl(void)
{
    static int sys_inited = 0;
    if (!sys_inited) {
        /* The JVM loads this library locally: Perl's own symbols are made global so that XS
           modules can load, and the JVM's SIGFPE handler is kept. */
        Dl_info info;
        if (dladdr((void *)perl_alloc, &info))
            dlopen(info.dli_fname, RTLD_NOW | RTLD_NOLOAD | RTLD_GLOBAL);
        struct sigaction fpe;
        char **env = environ;
        sigaction(SIGFPE, NULL, &fpe);
        PERL_SYS_INIT3(&perl_argc, &perl_argv, &env);
        sigaction(SIGFPE, &fpe, NULL);
        sys_inited = 1;
    }
    my_perl = perl_alloc();
    PERL_SET_CONTEXT(my_perl);
    perl_construct(my_perl);
    PL_exit_flags |= PERL_EXIT_DESTRUCT_END;
    if (perl_parse(my_perl, xs_init, perl_argc, perl_argv, NULL) || perl_run(my_perl)) {
        stop_perl();
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_initPerl(JNIEnv *env, jobject self, jint argc, jobjectArray argv)
{
    perl_argv = calloc(argc + 1, sizeof(char *));
    for (perl_argc = 0; perl_argc < argc; perl_argc++) {
        jstring arg = (*env)->GetObjectArrayElement(env, argv, perl_argc);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        perl_argv[perl_argc] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    return start_perl();
}

JNIEXPORT jint JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_initPerlEmbedded(JNIEnv *env, jobject self)
{
    const char *args[] = { "", "-e", "0" };
    perl_argv = calloc(4, sizeof(char *));
    for (perl_argc = 0; perl_argc < 3; perl_argc++)
        perl_argv[perl_argc] = strdup(args[perl_argc]);
    return start_perl();
}

JNIEXPORT void JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_exitPerl(JNIEnv *env, jobject self)
{
    if (my_perl)
        stop_perl();
}

/* Appends the Java string's UTF-8 bytes. */
static void cat_string(JNIEnv *env, SV *sv, jstring s)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    sv_catpv(sv, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* A Perl string of the Java string's characters. */
static SV *perl_string(JNIEnv *env, jstring s)
{
    SV *sv = newSVpvs("");
    cat_string(env, sv, s);
    SvUTF8_on(sv);
    return sv;
}

/* Evaluates the code, a String or a byte[], inside "package <pkg>;" (main when pkg is NULL); a
   Perl error goes to standard error. */
static void eval_in(JNIEnv *env, jobject code, jstring pkg)
{
    if (!my_perl)
        return;
    PERL_SET_CONTEXT(my_perl);
    SV *src = newSVpvs("package ");
    if (pkg)
        cat_string(env, src, pkg);
    else
        sv_catpvs(src, "main");
    sv_catpvs(src, "; ");
    if ((*env)->IsInstanceOf(env, code, (*env)->FindClass(env, "java/lang/String"))) {
        cat_string(env, src, code);
        SvUTF8_on(src);
    } else {
        jsize len = (*env)->GetArrayLength(env, code);
        jbyte *bytes = (*env)->GetByteArrayElements(env, code, NULL);
        sv_catpvn(src, (const char *)bytes, len);
        (*env)->ReleaseByteArrayElements(env, code, bytes, JNI_ABORT);
    }
    eval_sv(src, G_VOID | G_DISCARD);
    SvREFCNT_dec(src);
    if (SvTRUE(ERRSV)) {
        fputs(SvPV_nolen(ERRSV), stderr);
        fflush(stderr);
    }
}

JNIEXPORT void JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_executePerlScript(JNIEnv *env, jobject self, jstring script)
{
    eval_in(env, script, NULL);
}

JNIEXPORT void JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_executePerlBuffer(JNIEnv *env, jobject self, jbyteArray script)
{
    eval_in(env, script, NULL);
}

JNIEXPORT void JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_evalPerlFile(JNIEnv *env, jobject self, jstring script, jstring name)
{
    eval_in(env, script, name);
}

JNIEXPORT void JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_evalPerlScript(JNIEnv *env, jobject self, jstring script, jstring name)
{
    eval_in(env, script, name);
}

JNIEXPORT void JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_evalPerlBuffer(JNIEnv *env, jobject self, jbyteArray script, jstring name)
{
    eval_in(env, script, name);
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue value)
{
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &value);
}

/* undef gives null, a boolean Boolean, an integer Integer (Long outside int's range), another
   number Double, anything else String. */
static jobject java_value(JNIEnv *env, SV *sv)
{
    jvalue v;
    if (!SvOK(sv))
        return NULL;
    if (SvIsBOOL(sv)) {
        v.z = SvTRUE(sv);
        return box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v);
    }
    if (SvIOK(sv)) {
        IV i = SvIV(sv);
        if (i < INT32_MIN || i > INT32_MAX) {
            v.j = i;
            return box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v);
        }
        v.i = (jint)i;
        return box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v);
    }
    if (SvNOK(sv)) {
        v.d = SvNV(sv);
        return box(env, "java/lang/Double", "(D)Ljava/lang/Double;", v);
    }
    return (*env)->NewStringUTF(env, SvPVutf8_nolen(sv));
}

static SV *perl_arg(JNIEnv *env, jobject obj)
{
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    return perl_string(env, (*env)->CallObjectMethod(env, obj, toString));
}

/* Calls <data[0]>::<data[1]> in scalar context with data[2..] as its arguments; a die is thrown
   as java.lang.Exception with Perl's message. */
JNIEXPORT jobject JNICALL Java_altera_ipbu_flowbase_perl_ePerlJNI_evalPerlFunction(JNIEnv *env, jobject self, jobjectArray data)
{
    if (!my_perl)
        return NULL;
    PERL_SET_CONTEXT(my_perl);
    dSP;
    jsize n = (*env)->GetArrayLength(env, data);

    ENTER;
    SAVETMPS;
    SV *name = sv_2mortal(perl_arg(env, (*env)->GetObjectArrayElement(env, data, 0)));
    sv_catpvs(name, "::");
    sv_catsv_nomg(name, sv_2mortal(perl_arg(env, (*env)->GetObjectArrayElement(env, data, 1))));
    PUSHMARK(SP);
    for (jsize i = 2; i < n; i++) {
        jobject arg = (*env)->GetObjectArrayElement(env, data, i);
        XPUSHs(arg ? sv_2mortal(perl_arg(env, arg)) : &PL_sv_undef);
    }
    PUTBACK;
    int count = call_pv(SvPV_nolen(name), G_SCALAR | G_EVAL);
    SPAGAIN;
    SV *ret = count > 0 ? POPs : &PL_sv_undef;
    jobject result = NULL;
    if (SvTRUE(ERRSV))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), SvPV_nolen(ERRSV));
    else
        result = java_value(env, ret);
    PUTBACK;
    FREETMPS;
    LEAVE;
    return result;
}
