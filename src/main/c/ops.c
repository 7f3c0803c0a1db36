/*
 * libops: native string helpers behind com.evdero.web.utils.StringGenerator.
 *
 *  genWord              - a random lower-case word (8 letters/digits) from the system's random source
 *  genHash              - a stable per-user hash (SHA-256 hex of uid, user name and home directory);
 *                         the same value on every call and every run for the same account
 *  indexOfSemicolon     - first ';' at or after startIndex that ends a statement (outside quotes and
 *                         BEGIN...END / DECLARE / CREATE FUNCTION|PROCEDURE blocks), else -1
 *  lastIndexOfSemicolon - last such ';' at or before maxIndex, scanning backwards, else -1
 *                         (both follow the rules of com.evdero.sqlife.utils.SqlTools)
 *  splitWords           - splits a name into words for case conversion: on every character that is
 *                         not a letter or digit, and on case changes ("userId" -> user, Id;
 *                         "XMLParser" -> XML, Parser; "ORDER_ITEMS" -> ORDER, ITEMS)
 *
 * and for com.evdero.sqlife.utils.Rust, which loads the same library:
 *
 *  splitWords           - as above
 *  split                - cuts a script into statements at those semicolons
 *  openFolder           - opens a folder with xdg-open
 *  revealFile           - opens the folder that holds a file with xdg-open
 *  requestUserAttention - sets (or for ATTENTION_CANCEL clears) the urgency hint of an X11 window
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libops.so ops.c -lX11
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <pwd.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>

/* ------------------------------------------------------------------ helpers */

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static int is_ascii_word(jchar c)
{
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
}

/* Java's \s: [ \t\n\x0B\f\r] */
static int is_java_space(jchar c)
{
    return c == ' ' || c == '\t' || c == '\n' || c == 0x0B || c == '\f' || c == '\r';
}

/* Java's line terminators (what '.' does not match and what '$' may stand before) */
static int is_line_terminator(jchar c)
{
    return c == '\n' || c == '\r' || c == 0x85 || c == 0x2028 || c == 0x2029;
}

static jchar upper(jchar c)
{
    return (c >= 'a' && c <= 'z') ? (jchar) (c - 'a' + 'A') : c;
}

/* s[pos..pos+len(kw)) equals kw, ignoring ASCII case */
static int match_kw(const jchar *s, jsize n, jsize pos, const char *kw)
{
    jsize k = (jsize) strlen(kw);
    if (pos < 0 || pos + k > n) {
        return 0;
    }
    for (jsize j = 0; j < k; j++) {
        if (upper(s[pos + j]) != (jchar) kw[j]) {
            return 0;
        }
    }
    return 1;
}

/* A word boundary (\b) just before position pos, where s[pos] is a word character */
static int boundary_before(const jchar *s, jsize pos)
{
    return pos == 0 || !is_ascii_word(s[pos - 1]);
}

/* The ends at which a Java '$' matches for the text s[0..end): the end itself, and before one final
 * line terminator. */
static int dollar_ends(const jchar *s, jsize end, jsize ends[2])
{
    int count = 0;
    ends[count++] = end;
    if (end >= 2 && s[end - 2] == '\r' && s[end - 1] == '\n') {
        ends[count++] = end - 2;
    } else if (end >= 1 && is_line_terminator(s[end - 1])) {
        ends[count++] = end - 1;
    }
    return count;
}

/* s[0..end) ends with \bKW\s (case-insensitive) followed by '$' */
static int ends_with_kw_space(const jchar *s, jsize end, const char *kw)
{
    jsize ends[2];
    int count = dollar_ends(s, end, ends);
    jsize k = (jsize) strlen(kw);
    for (int e = 0; e < count; e++) {
        jsize x = ends[e];
        if (x >= k + 1 && is_java_space(s[x - 1]) && match_kw(s, x, x - 1 - k, kw)
                && boundary_before(s, x - 1 - k)) {
            return 1;
        }
    }
    return 0;
}

/* s[0..end) ends with \bEND; followed by '$' */
static int ends_with_end_semicolon(const jchar *s, jsize end)
{
    jsize ends[2];
    int count = dollar_ends(s, end, ends);
    for (int e = 0; e < count; e++) {
        jsize x = ends[e];
        if (x >= 4 && match_kw(s, x, x - 4, "END;") && boundary_before(s, x - 4)) {
            return 1;
        }
    }
    return 0;
}

/* s[0..end) ends with \bCREATE\s+(OR\s+REPLACE\s+)?KW\s followed by '$' */
static int ends_with_create(const jchar *s, jsize end, const char *kw)
{
    jsize ends[2];
    int count = dollar_ends(s, end, ends);
    jsize k = (jsize) strlen(kw);
    for (int e = 0; e < count; e++) {
        jsize x = ends[e];
        if (x < k + 1 || !is_java_space(s[x - 1]) || !match_kw(s, x, x - 1 - k, kw)) {
            continue;
        }
        jsize p = x - 1 - k;            /* start of KW; at least one space must precede it */
        jsize q = p;
        while (q > 0 && is_java_space(s[q - 1])) {
            q--;
        }
        if (q == p) {
            continue;
        }
        /* plain CREATE */
        if (q >= 6 && match_kw(s, x, q - 6, "CREATE") && boundary_before(s, q - 6)) {
            return 1;
        }
        /* CREATE OR REPLACE */
        if (q >= 7 && match_kw(s, x, q - 7, "REPLACE")) {
            jsize r = q - 7;
            jsize t = r;
            while (t > 0 && is_java_space(s[t - 1])) {
                t--;
            }
            if (t == r || t < 2 || !match_kw(s, x, t - 2, "OR")) {
                continue;
            }
            jsize u = t - 2;
            jsize v = u;
            while (v > 0 && is_java_space(s[v - 1])) {
                v--;
            }
            if (v == u || v < 6) {
                continue;
            }
            if (match_kw(s, x, v - 6, "CREATE") && boundary_before(s, v - 6)) {
                return 1;
            }
        }
    }
    return 0;
}

/* The text from pos to the end is KW, a word boundary, then no line terminator (Java
 * String.matches("^KW\\b.*"), case-sensitive). */
static int rest_matches(const jchar *s, jsize n, jsize pos, const char *kw)
{
    jsize k = (jsize) strlen(kw);
    if (pos + k > n) {
        return 0;
    }
    for (jsize j = 0; j < k; j++) {
        if (s[pos + j] != (jchar) kw[j]) {
            return 0;
        }
    }
    jchar last = s[pos + k - 1];
    int lastWord = is_ascii_word(last);
    int nextWord = pos + k < n && is_ascii_word(s[pos + k]);
    if (lastWord == nextWord) {
        return 0;
    }
    for (jsize j = pos + k; j < n; j++) {
        if (is_line_terminator(s[j])) {
            return 0;
        }
    }
    return 1;
}

/* ------------------------------------------------------------------ SHA-256 */

typedef struct {
    uint32_t h[8];
    uint64_t len;
    unsigned char buf[64];
    size_t used;
} sha256_ctx;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const unsigned char *p)
{
    uint32_t w[64];
    for (int i = 0; i < 16; i++) {
        w[i] = ((uint32_t) p[4 * i] << 24) | ((uint32_t) p[4 * i + 1] << 16)
             | ((uint32_t) p[4 * i + 2] << 8) | (uint32_t) p[4 * i + 3];
    }
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = c->h[0], b = c->h[1], cc = c->h[2], d = c->h[3];
    uint32_t e = c->h[4], f = c->h[5], g = c->h[6], h = c->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t S1 = ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25);
        uint32_t ch = (e & f) ^ (~e & g);
        uint32_t t1 = h + S1 + ch + K256[i] + w[i];
        uint32_t S0 = ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22);
        uint32_t mj = (a & b) ^ (a & cc) ^ (b & cc);
        uint32_t t2 = S0 + mj;
        h = g; g = f; f = e; e = d + t1; d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
    c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c)
{
    static const uint32_t iv[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(c->h, iv, sizeof iv);
    c->len = 0;
    c->used = 0;
}

static void sha256_update(sha256_ctx *c, const void *data, size_t n)
{
    const unsigned char *p = data;
    c->len += n;
    while (n > 0) {
        size_t take = 64 - c->used;
        if (take > n) {
            take = n;
        }
        memcpy(c->buf + c->used, p, take);
        c->used += take;
        p += take;
        n -= take;
        if (c->used == 64) {
            sha256_block(c, c->buf);
            c->used = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, unsigned char out[32])
{
    uint64_t bits = c->len * 8;
    unsigned char pad = 0x80;
    sha256_update(c, &pad, 1);
    unsigned char zero = 0;
    while (c->used != 56) {
        sha256_update(c, &zero, 1);
    }
    unsigned char lenbuf[8];
    for (int i = 0; i < 8; i++) {
        lenbuf[i] = (unsigned char) (bits >> (56 - 8 * i));
    }
    sha256_update(c, lenbuf, 8);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = (unsigned char) (c->h[i] >> 24);
        out[4 * i + 1] = (unsigned char) (c->h[i] >> 16);
        out[4 * i + 2] = (unsigned char) (c->h[i] >> 8);
        out[4 * i + 3] = (unsigned char) c->h[i];
    }
}

/* ------------------------------------------------------------------ genWord / genHash */

JNIEXPORT jstring JNICALL
Java_com_evdero_web_utils_StringGenerator_genWord(JNIEnv *env, jobject self)
{
    static const char alphabet[] = "abcdefghijklmnopqrstuvwxyz0123456789";
    unsigned char rnd[8];
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || read(fd, rnd, sizeof rnd) != (ssize_t) sizeof rnd) {
        if (fd >= 0) {
            close(fd);
        }
        throw_new(env, "java/lang/IllegalStateException", "no random source");
        return NULL;
    }
    close(fd);
    char word[sizeof rnd + 1];
    /* the first character is a letter so the word also works as an identifier */
    word[0] = alphabet[rnd[0] % 26];
    for (size_t i = 1; i < sizeof rnd; i++) {
        word[i] = alphabet[rnd[i] % 36];
    }
    word[sizeof rnd] = '\0';
    return (*env)->NewStringUTF(env, word);
}

JNIEXPORT jstring JNICALL
Java_com_evdero_web_utils_StringGenerator_genHash(JNIEnv *env, jobject self)
{
    uid_t uid = getuid();
    struct passwd *pw = getpwuid(uid);
    const char *name = pw != NULL && pw->pw_name != NULL ? pw->pw_name : "";
    const char *home = pw != NULL && pw->pw_dir != NULL ? pw->pw_dir : "";
    char uidText[32];
    snprintf(uidText, sizeof uidText, "%lu", (unsigned long) uid);

    sha256_ctx c;
    sha256_init(&c);
    sha256_update(&c, uidText, strlen(uidText));
    sha256_update(&c, ":", 1);
    sha256_update(&c, name, strlen(name));
    sha256_update(&c, ":", 1);
    sha256_update(&c, home, strlen(home));
    unsigned char digest[32];
    sha256_final(&c, digest);

    char hex[65];
    for (int i = 0; i < 32; i++) {
        snprintf(hex + 2 * i, 3, "%02x", digest[i]);
    }
    return (*env)->NewStringUTF(env, hex);
}

/* ------------------------------------------------------------------ semicolons */

JNIEXPORT jint JNICALL
Java_com_evdero_web_utils_StringGenerator_indexOfSemicolon(JNIEnv *env, jobject self, jstring sb, jint startIndex)
{
    if (sb == NULL) {
        throw_new(env, "java/lang/NullPointerException", "sb");
        return -1;
    }
    jsize n = (*env)->GetStringLength(env, sb);
    if (startIndex < 0 && n > 0) {
        throw_new(env, "java/lang/StringIndexOutOfBoundsException", "startIndex < 0");
        return -1;
    }
    const jchar *s = (*env)->GetStringChars(env, sb, NULL);
    if (s == NULL) {
        return -1;
    }
    int inString = 0, inDoubleQuotes = 0, inBlock = 0;
    int openingBegins = 0;
    jint result = -1;
    for (jsize i = startIndex; i < n; i++) {
        jchar c = s[i];
        if (c == '\'' && !inDoubleQuotes) {
            inString = !inString;
        } else if (c == '"' && !inString) {
            inDoubleQuotes = !inDoubleQuotes;
        } else if (c == ';' && !inString && !inDoubleQuotes && !inBlock) {
            result = i;
            break;
        } else if (c == '\n' || c == '\r') {
            continue;
        } else if (ends_with_kw_space(s, i, "DECLARE")) {
            inBlock = 1;
        } else if (ends_with_create(s, i, "FUNCTION")) {
            inBlock = 1;
        } else if (ends_with_create(s, i, "PROCEDURE")) {
            inBlock = 1;
        } else if (ends_with_kw_space(s, i, "BEGIN") && !inString && !inDoubleQuotes) {
            inBlock = 1;
            openingBegins++;
        } else if (ends_with_end_semicolon(s, i) && !inString && !inDoubleQuotes) {
            openingBegins--;
            if (openingBegins == 0) {
                inBlock = 0;
            }
        }
    }
    (*env)->ReleaseStringChars(env, sb, s);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_evdero_web_utils_StringGenerator_lastIndexOfSemicolon(JNIEnv *env, jobject self, jstring sb, jint maxIndex)
{
    if (sb == NULL) {
        throw_new(env, "java/lang/NullPointerException", "sb");
        return -1;
    }
    jsize n = (*env)->GetStringLength(env, sb);
    if (maxIndex >= n) {
        throw_new(env, "java/lang/StringIndexOutOfBoundsException", "maxIndex >= length");
        return -1;
    }
    const jchar *s = (*env)->GetStringChars(env, sb, NULL);
    if (s == NULL) {
        return -1;
    }
    int inString = 0, inDoubleQuotes = 0, inBlock = 0;
    int openingBegins = 0;
    jint result = -1;
    for (jsize i = maxIndex; i >= 0; i--) {
        jchar c = s[i];
        if (c == '\'' && !inDoubleQuotes) {
            inString = !inString;
        } else if (c == '"' && !inString) {
            inDoubleQuotes = !inDoubleQuotes;
        } else if (c == ';' && !inString && !inDoubleQuotes && !inBlock) {
            result = i;
            break;
        } else if (c == '\n' || c == '\r') {
            continue;
        } else if (rest_matches(s, n, i, "END;") && !inString && !inDoubleQuotes) {
            inBlock = 1;
            openingBegins++;
        } else if (rest_matches(s, n, i, "BEGIN") && !inString && !inDoubleQuotes) {
            openingBegins--;
            if (openingBegins == 0) {
                inBlock = 0;
            }
        }
    }
    (*env)->ReleaseStringChars(env, sb, s);
    return result;
}

/* ------------------------------------------------------------------ splitWords */

static int is_letter(jchar c)
{
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c >= 0x80;
}

static int is_digit(jchar c)
{
    return c >= '0' && c <= '9';
}

static int is_upper(jchar c)
{
    return c >= 'A' && c <= 'Z';
}

static int is_lower(jchar c)
{
    return c >= 'a' && c <= 'z';
}

static jobjectArray split_words(JNIEnv *env, jstring text)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return NULL;
    }
    if (text == NULL) {
        throw_new(env, "java/lang/NullPointerException", "text");
        return NULL;
    }
    jsize n = (*env)->GetStringLength(env, text);
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    if (s == NULL) {
        return NULL;
    }
    /* word i is s[starts[i] .. ends[i]) */
    jsize *starts = malloc(sizeof(jsize) * (size_t) (n + 1));
    jsize *ends = malloc(sizeof(jsize) * (size_t) (n + 1));
    if (starts == NULL || ends == NULL) {
        free(starts);
        free(ends);
        (*env)->ReleaseStringChars(env, text, s);
        throw_new(env, "java/lang/OutOfMemoryError", "splitWords");
        return NULL;
    }
    jsize count = 0;
    jsize start = -1;
    for (jsize i = 0; i < n; i++) {
        jchar c = s[i];
        if (!is_letter(c) && !is_digit(c)) {
            if (start >= 0) {
                starts[count] = start;
                ends[count++] = i;
                start = -1;
            }
            continue;
        }
        if (start >= 0 && i > start) {
            jchar prev = s[i - 1];
            int split = 0;
            if (is_upper(c) && (is_lower(prev) || is_digit(prev))) {
                split = 1;                                   /* userId -> user | Id */
            } else if (is_upper(c) && is_upper(prev) && i + 1 < n && is_lower(s[i + 1])) {
                split = 1;                                   /* XMLParser -> XML | Parser */
            }
            if (split) {
                starts[count] = start;
                ends[count++] = i;
                start = i;
            }
        }
        if (start < 0) {
            start = i;
        }
    }
    if (start >= 0) {
        starts[count] = start;
        ends[count++] = n;
    }

    jobjectArray result = (*env)->NewObjectArray(env, count, stringClass, NULL);
    for (jsize w = 0; result != NULL && w < count; w++) {
        jstring word = (*env)->NewString(env, s + starts[w], ends[w] - starts[w]);
        if (word == NULL) {
            result = NULL;
            break;
        }
        (*env)->SetObjectArrayElement(env, result, w, word);
        (*env)->DeleteLocalRef(env, word);
    }
    free(starts);
    free(ends);
    (*env)->ReleaseStringChars(env, text, s);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_evdero_web_utils_StringGenerator_splitWords(JNIEnv *env, jobject self, jstring text)
{
    return split_words(env, text);
}

JNIEXPORT jobjectArray JNICALL
Java_com_evdero_sqlife_utils_Rust_splitWords(JNIEnv *env, jobject self, jstring input)
{
    return split_words(env, input);
}

/* ------------------------------------------------------------------ statements */

/*
 * Rust.split: cuts a script into statements at the semicolons indexOfSemicolon finds (outside
 * quotes and blocks). Each piece keeps its ';' and the white space after it, so the next piece
 * starts at its statement's first character; the text after the last ';' is the final piece, and
 * the pieces put together give the input back exactly.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_evdero_sqlife_utils_Rust_split(JNIEnv *env, jobject self, jstring input)
{
    if (input == NULL) {
        throw_new(env, "java/lang/NullPointerException", "input");
        return NULL;
    }
    jsize n = (*env)->GetStringLength(env, input);
    jint *ends = malloc(sizeof(jint) * ((size_t) n + 1));
    jchar *s = malloc(sizeof(jchar) * ((size_t) n + 1));
    if (ends == NULL || s == NULL) {
        free(ends);
        free(s);
        throw_new(env, "java/lang/OutOfMemoryError", "split");
        return NULL;
    }
    (*env)->GetStringRegion(env, input, 0, n, s);
    jsize count = 0;
    jint start = 0;
    while (start < n) {
        jint semicolon = Java_com_evdero_web_utils_StringGenerator_indexOfSemicolon(env, self, input, start);
        if ((*env)->ExceptionCheck(env)) {
            free(ends);
            free(s);
            return NULL;
        }
        start = semicolon < 0 ? n : semicolon + 1;
        while (start < n && is_java_space(s[start])) {
            start++;
        }
        ends[count++] = start;
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0, from = 0; result != NULL && i < count; from = ends[i++]) {
        jstring piece = (*env)->NewString(env, s + from, ends[i] - from);
        (*env)->SetObjectArrayElement(env, result, i, piece);
        (*env)->DeleteLocalRef(env, piece);
    }
    free(ends);
    free(s);
    return result;
}

/* ------------------------------------------------------------------ desktop */

/* Starts "xdg-open <path>" in its own session and does not wait for it; true when it was started.
 * The child only forks xdg-open and ends, so it is reaped here at once and xdg-open is left to init. */
static jboolean xdg_open(JNIEnv *env, jstring path)
{
    if (path == NULL) {
        return JNI_FALSE;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return JNI_FALSE;
    }
    pid_t pid = fork();
    if (pid == 0) {
        pid_t opener = fork();
        if (opener == 0) {
            setsid();
            execlp("xdg-open", "xdg-open", p, (char *) NULL);
            _exit(127);
        }
        _exit(opener > 0 ? 0 : 1);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    int status = 1;
    if (pid > 0) {
        waitpid(pid, &status, 0);
    }
    return pid > 0 && WIFEXITED(status) && WEXITSTATUS(status) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Rust.openFolder: opens the folder in the desktop's file manager. */
JNIEXPORT jboolean JNICALL
Java_com_evdero_sqlife_utils_Rust_openFolder(JNIEnv *env, jobject self, jstring path)
{
    return xdg_open(env, path);
}

/* Rust.revealFile: the freedesktop file managers have no common "select this file" call, so the
 * folder that holds the file is opened. */
JNIEXPORT jboolean JNICALL
Java_com_evdero_sqlife_utils_Rust_revealFile(JNIEnv *env, jobject self, jstring path)
{
    if (path == NULL) {
        return JNI_FALSE;
    }
    jclass file = (*env)->FindClass(env, "java/io/File");
    jmethodID init = (*env)->GetMethodID(env, file, "<init>", "(Ljava/lang/String;)V");
    jmethodID parent = (*env)->GetMethodID(env, file, "getParent", "()Ljava/lang/String;");
    jobject f = (*env)->NewObject(env, file, init, path);
    jstring dir = f == NULL ? NULL : (jstring) (*env)->CallObjectMethod(env, f, parent);
    return xdg_open(env, dir);
}

/* Rust.requestUserAttention: the handle is the X11 window (XID) that JavaFX's GTK glass gives as its
 * native window. Types 0 and 1 (informational, critical) set the window's urgency hint, which the
 * window manager shows; 2 (cancel) clears it. False when the display can't be opened. */
JNIEXPORT jboolean JNICALL
Java_com_evdero_sqlife_utils_Rust_requestUserAttention(JNIEnv *env, jclass cls, jlong handle, jint type)
{
    Display *display = XOpenDisplay(NULL);
    if (display == NULL) {
        return JNI_FALSE;
    }
    XWMHints *hints = XGetWMHints(display, (Window) handle);
    if (hints == NULL) {
        hints = XAllocWMHints();
    }
    if (hints == NULL) {
        XCloseDisplay(display);
        return JNI_FALSE;
    }
    if (type == 2) {
        hints->flags &= ~XUrgencyHint;
    } else {
        hints->flags |= XUrgencyHint;
    }
    XSetWMHints(display, (Window) handle, hints);
    XFree(hints);
    XCloseDisplay(display);
    return JNI_TRUE;
}
