/*
 * Stand-in for the maker's native library JniTNAuthValid, which can't be had. It implements the
 * native methods of evvifen.tas.jni.JniLibrary over JNI and OpenSSL's libcrypto:
 * - each generate... method returns the lower-case hex HMAC-SHA256, under this file's own KEY, of
 *   the method's name and its arguments (numbers in decimal, a null string as empty);
 * - the verify... methods compare the integrity given with that value over their own arguments;
 * - tasSymmEncrypt is AES-256-GCM under SHA-256(key material), as base64 of IV, ciphertext and tag;
 * - a licence message is TNLicenseInfo's twelve fields joined by '|', then the HMAC of that line,
 *   labelled "request" or "response". Nothing here makes a response.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define IV_LEN  12
#define TAG_LEN 16
#define NFIELDS 12

static const char KEY[] = "JniTNAuthValid stand-in HMAC key";
static char *home_dir;

/* TNLicenseInfo's fields in declared order; the licence messages carry them in this order. */
static const struct { const char *name; int is_int; } FIELDS[NFIELDS] = {
    {"sZoneName", 0}, {"sType", 0}, {"sTimeStamp", 0},
    {"unAsisRevNo", 1}, {"unAsisStaticCnt", 1}, {"unAsisDynamicCnt", 1}, {"sAsisLimitUrl", 0},
    {"unTobeRevNo", 1}, {"unTobeStaticCnt", 1}, {"unTobeDynamicCnt", 1}, {"sTobeLimitUrl", 0},
    {"sIntegrity", 0}
};
#define FIELD_SIG(i) (FIELDS[i].is_int ? "I" : "Ljava/lang/String;")

/* A growing, zero-terminated byte buffer; bad is set once memory runs out. */
typedef struct { char *buf; size_t len, cap; int bad; } Text;

static void put(Text *t, const char *s, size_t n)
{
    if (t->bad)
        return;
    if (t->len + n + 1 > t->cap) {
        size_t cap = (t->len + n + 1) * 2;
        char *p = realloc(t->buf, cap);
        if (!p) {
            t->bad = 1;
            return;
        }
        t->buf = p;
        t->cap = cap;
    }
    memcpy(t->buf + t->len, s, n);
    t->len += n;
    t->buf[t->len] = '\0';
}

/* A malloc'd copy of s in modified UTF-8, which never holds a zero byte; a null string as empty. */
static char *copy_utf(JNIEnv *env, jstring s, size_t *n)
{
    size_t len = s ? (size_t)(*env)->GetStringUTFLength(env, s) : 0;
    char *c = malloc(len + 1);
    if (c) {
        if (s)
            (*env)->GetStringUTFRegion(env, s, 0, (*env)->GetStringLength(env, s), c);
        c[len] = '\0';
    }
    if (n)
        *n = len;
    return c;
}

static void put_str(JNIEnv *env, Text *t, jstring s)
{
    size_t n;
    char *c = copy_utf(env, s, &n);
    if (!c)
        t->bad = 1;
    else
        put(t, c, n);
    free(c);
}

static void put_int(Text *t, jint v)
{
    char num[16];
    put(t, num, (size_t)snprintf(num, sizeof num, "%d", (int)v));
}

/* Throws a new cls with msg, unless an exception is already pending. */
static void fail(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c;
    if ((*env)->ExceptionCheck(env))
        return;
    c = (*env)->FindClass(env, cls);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* out gets the hex HMAC of label, a zero byte, then data; returns 0 when out of memory. */
static int hex_mac(const char *label, const char *data, size_t n, char out[65])
{
    Text t = {0};
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int len = 0, i;
    int ok;

    put(&t, label, strlen(label) + 1);
    put(&t, data, n);
    ok = !t.bad && HMAC(EVP_sha256(), KEY, sizeof KEY - 1, (unsigned char *)t.buf, t.len, mac, &len);
    free(t.buf);
    for (i = 0; ok && i < 32; i++)
        sprintf(out + 2 * i, "%02x", mac[i]);
    return ok;
}

/* The HMAC of name and the arguments in ap, typed by types ('S' a jstring, 'I' a jint). */
static int args_mac(JNIEnv *env, char out[65], const char *name, const char *types, va_list *ap)
{
    Text t = {0};
    const char *p;
    int ok;

    for (p = types; *p; p++) {
        if (p != types)
            put(&t, "", 1);
        if (*p == 'I')
            put_int(&t, va_arg(*ap, jint));
        else
            put_str(env, &t, va_arg(*ap, jstring));
    }
    ok = !t.bad && hex_mac(name, t.buf, t.len, out);
    free(t.buf);
    return ok;
}

static jstring generate(JNIEnv *env, const char *name, const char *types, ...)
{
    char mac[65];
    int ok;
    va_list ap;

    va_start(ap, types);
    ok = args_mac(env, mac, name, types, &ap);
    va_end(ap);
    if (!ok) {
        fail(env, "java/lang/OutOfMemoryError", name);
        return NULL;
    }
    return (*env)->NewStringUTF(env, mac);
}

/* True only when the jstring after the typed arguments equals their HMAC. */
static jboolean verify(JNIEnv *env, const char *name, const char *types, ...)
{
    char mac[65], *given = NULL;
    size_t n = 0;
    int ok;
    va_list ap;

    va_start(ap, types);
    ok = args_mac(env, mac, name, types, &ap);
    if (ok)
        given = copy_utf(env, va_arg(ap, jstring), &n);
    va_end(ap);
    ok = ok && given && n == 64 && CRYPTO_memcmp(mac, given, 64) == 0;
    free(given);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_evvifen_tas_jni_JniLibrary_init(JNIEnv *env, jobject self, jstring home)
{
    struct stat st;

    free(home_dir);
    home_dir = copy_utf(env, home, NULL);
    return home_dir && stat(home_dir, &st) == 0 && S_ISDIR(st.st_mode) && access(home_dir, R_OK) == 0 ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTAAIntegrity(JNIEnv *env, jobject self,
        jstring zone_name, jstring taa_ip, jstring taa_hostname, jstring timestamp, jint license_type,
        jstring license_value)
{
    return generate(env, "generateTAAIntegrity", "SSSSIS", zone_name, taa_ip, taa_hostname, timestamp,
                    license_type, license_value);
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTAAConfIntegrity(JNIEnv *env, jobject self,
        jstring zone_name, jstring tam1_ip, jint tam1_port, jstring tam2_ip, jint tam2_port, jstring taa_ip,
        jstring license_type)
{
    return generate(env, "generateTAAConfIntegrity", "SSISISS", zone_name, tam1_ip, tam1_port, tam2_ip,
                    tam2_port, taa_ip, license_type);
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTAMLicense(JNIEnv *env, jobject self, jstring ip)
{
    return generate(env, "generateTAMLicense", "S", ip);
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTAMDbIntegrity(JNIEnv *env, jobject self,
        jstring tam_name, jstring tam_ip, jint tam_port, jint tam_adm_port, jstring tam_license)
{
    return generate(env, "generateTAMDbIntegrity", "SSIIS", tam_name, tam_ip, tam_port, tam_adm_port,
                    tam_license);
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTAMConfIntegrity(JNIEnv *env, jobject self,
        jstring tam_name, jstring tam_ip, jstring comm_type, jstring db_type, jstring db_ip, jint db_port,
        jstring db_id, jstring db_pwd, jstring db_name)
{
    return generate(env, "generateTAMConfIntegrity", "SSSSSISSS", tam_name, tam_ip, comm_type, db_type, db_ip,
                    db_port, db_id, db_pwd, db_name);
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTACtrlLicense(JNIEnv *env, jobject self, jstring ip)
{
    return generate(env, "generateTACtrlLicense", "S", ip);
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTACtrlDbIntegrity(JNIEnv *env, jobject self,
        jstring tam_name, jstring tam_ip, jint tam_port, jint tam_adm_port, jstring tam_license)
{
    return generate(env, "generateTACtrlDbIntegrity", "SSIIS", tam_name, tam_ip, tam_port, tam_adm_port,
                    tam_license);
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateTACtrlConfIntegrity(JNIEnv *env, jobject self,
        jstring tam_name, jstring tam_ip, jstring db_type, jstring db_ip, jint db_port, jstring db_id,
        jstring db_pwd, jstring db_name)
{
    return generate(env, "generateTACtrlConfIntegrity", "SSSSISSS", tam_name, tam_ip, db_type, db_ip, db_port,
                    db_id, db_pwd, db_name);
}

JNIEXPORT jboolean JNICALL Java_evvifen_tas_jni_JniLibrary_verifyZoneIntegrity(JNIEnv *env, jobject self,
        jstring zone_name, jint revision_no, jint pl_count, jint tpl_count, jstring limit_url, jstring integrity)
{
    return verify(env, "verifyZoneIntegrity", "SIIIS", zone_name, revision_no, pl_count, tpl_count, limit_url,
                  integrity);
}

JNIEXPORT jboolean JNICALL Java_evvifen_tas_jni_JniLibrary_verifyTimeLicenseIntegrity(JNIEnv *env, jobject self,
        jstring zone_name, jstring allow_ip, jint allow_cnt, jstring limit_period, jstring integrity)
{
    return verify(env, "verifyTimeLicenseIntegrity", "SSIS", zone_name, allow_ip, allow_cnt, limit_period,
                  integrity);
}

/* key gets SHA-256 of the key material; returns 0 when out of memory. */
static int derive_key(JNIEnv *env, jstring key_material, unsigned char key[SHA256_DIGEST_LENGTH])
{
    size_t n;
    char *c = copy_utf(env, key_material, &n);
    if (c)
        SHA256((unsigned char *)c, n, key);
    free(c);
    return c != NULL;
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_tasSymmEncrypt(JNIEnv *env, jobject self,
        jstring key_material, jstring data)
{
    unsigned char key[SHA256_DIGEST_LENGTH], *buf = NULL;
    char *plain, *b64 = NULL;
    size_t n;
    int len, ok = 0;
    jstring out = NULL;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    plain = copy_utf(env, data, &n);
    if (plain && ctx && derive_key(env, key_material, key)) {
        buf = malloc(IV_LEN + n + TAG_LEN);
        b64 = malloc(4 * ((IV_LEN + n + TAG_LEN + 2) / 3) + 1);
    }
    if (buf && b64) {
        ok = RAND_bytes(buf, IV_LEN) == 1
             && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, buf) == 1
             && EVP_EncryptUpdate(ctx, buf + IV_LEN, &len, (unsigned char *)plain, (int)n) == 1
             && EVP_EncryptFinal_ex(ctx, buf + IV_LEN + len, &len) == 1
             && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, buf + IV_LEN + n) == 1;
        if (ok) {
            EVP_EncodeBlock((unsigned char *)b64, buf, (int)(IV_LEN + n + TAG_LEN));
            out = (*env)->NewStringUTF(env, b64);
        }
    }
    if (!ok)
        fail(env, "java/lang/IllegalStateException", "tasSymmEncrypt: encryption failed");
    EVP_CIPHER_CTX_free(ctx);
    free(plain);
    free(buf);
    free(b64);
    return out;
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_tasSymmDecrypt(JNIEnv *env, jobject self,
        jstring key_material, jstring enc_data)
{
    unsigned char key[SHA256_DIGEST_LENGTH], *buf = NULL;
    char *msg, *plain = NULL;
    const char *error = "tasSymmDecrypt: malformed message";
    size_t n;
    int len = -1, part;
    jstring out = NULL;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    msg = copy_utf(env, enc_data, &n);
    if (msg && n > 0 && n % 4 == 0 && (buf = malloc(n / 4 * 3)) != NULL)
        len = EVP_DecodeBlock(buf, (unsigned char *)msg, (int)n);
    if (len >= 0)
        len -= (msg[n - 1] == '=') + (msg[n - 2] == '=');
    if (len >= IV_LEN + TAG_LEN && ctx && derive_key(env, key_material, key)
            && (plain = malloc(len - IV_LEN - TAG_LEN + 1)) != NULL) {
        if (EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, buf) == 1
                && EVP_DecryptUpdate(ctx, (unsigned char *)plain, &part, buf + IV_LEN, len - IV_LEN - TAG_LEN) == 1
                && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, buf + len - TAG_LEN) == 1
                && EVP_DecryptFinal_ex(ctx, (unsigned char *)plain + part, &part) == 1) {
            plain[len - IV_LEN - TAG_LEN] = '\0';
            out = (*env)->NewStringUTF(env, plain);
        } else {
            error = "tasSymmDecrypt: wrong key material or altered message";
        }
    }
    if (!out)
        fail(env, "java/lang/IllegalArgumentException", error);
    EVP_CIPHER_CTX_free(ctx);
    free(msg);
    free(buf);
    free(plain);
    return out;
}

JNIEXPORT jstring JNICALL Java_evvifen_tas_jni_JniLibrary_generateLicenseReqMsg(JNIEnv *env, jobject self,
        jobject info)
{
    Text line = {0};
    char mac[65];
    jclass cls;
    jstring out = NULL;
    int i;

    if (!info) {
        fail(env, "java/lang/NullPointerException", "generateLicenseReqMsg: no licence info");
        return NULL;
    }
    cls = (*env)->GetObjectClass(env, info);
    for (i = 0; i < NFIELDS; i++) {
        jfieldID f = (*env)->GetFieldID(env, cls, FIELDS[i].name, FIELD_SIG(i));
        if (!f)
            break;
        if (i)
            put(&line, "|", 1);
        if (FIELDS[i].is_int) {
            put_int(&line, (*env)->GetIntField(env, info, f));
        } else {
            jstring s = (*env)->GetObjectField(env, info, f);
            put_str(env, &line, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    if (i == NFIELDS && !line.bad && hex_mac("request", line.buf, line.len, mac)) {
        put(&line, "|", 1);
        put(&line, mac, 64);
        if (!line.bad)
            out = (*env)->NewStringUTF(env, line.buf);
    }
    if (!out)
        fail(env, "java/lang/OutOfMemoryError", "generateLicenseReqMsg");
    free(line.buf);
    return out;
}

/* A new TNLicenseInfo from the twelve '|'-separated fields of line, or NULL when they don't parse. */
static jobject new_info(JNIEnv *env, char *line)
{
    char *field[NFIELDS], *p = line, *end;
    jint num[NFIELDS];
    jclass cls;
    jmethodID ctor;
    jobject info;
    int i;

    for (i = 0; p; i++) {
        if (i == NFIELDS)
            return NULL;
        field[i] = p;
        if ((p = strchr(p, '|')) != NULL)
            *p++ = '\0';
    }
    if (i != NFIELDS)
        return NULL;
    for (i = 0; i < NFIELDS; i++) {
        if (FIELDS[i].is_int) {
            long v = strtol(field[i], &end, 10);
            if (end == field[i] || *end || v < INT_MIN || v > INT_MAX)
                return NULL;
            num[i] = (jint)v;
        }
    }
    cls = (*env)->FindClass(env, "evvifen/tas/valid/TNLicenseInfo");
    ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
    info = ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
    for (i = 0; info && i < NFIELDS; i++) {
        jfieldID f = (*env)->GetFieldID(env, cls, FIELDS[i].name, FIELD_SIG(i));
        if (!f)
            return NULL;
        if (FIELDS[i].is_int) {
            (*env)->SetIntField(env, info, f, num[i]);
        } else {
            jstring s = (*env)->NewStringUTF(env, field[i]);
            if (!s)
                return NULL;
            (*env)->SetObjectField(env, info, f, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    return info;
}

JNIEXPORT jobject JNICALL Java_evvifen_tas_jni_JniLibrary_verifyLicenseRespMsg(JNIEnv *env, jobject self,
        jstring resp_msg)
{
    char mac[65], *bar;
    jobject info = NULL;
    char *msg = copy_utf(env, resp_msg, NULL);

    if (!msg) {
        fail(env, "java/lang/OutOfMemoryError", "verifyLicenseRespMsg");
        return NULL;
    }
    bar = strrchr(msg, '|');
    if (bar && strlen(bar + 1) == 64 && hex_mac("response", msg, (size_t)(bar - msg), mac)
            && CRYPTO_memcmp(mac, bar + 1, 64) == 0) {
        *bar = '\0';
        info = new_info(env, msg);
    }
    free(msg);
    return info;
}
