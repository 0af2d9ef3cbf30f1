/*
 * Stand-in for libJniS1Pass, the card vendor's native security module (not to be had here).
 * It keeps the three calls of kr.co.s1.mobilecard.s1mobilecard.JniS1Pass:
 *  - loadKeyFile(keyData): key data is "S1PASS-KEY/1", a line break, then 64 hex digits (32 key
 *    bytes), as res/raw/s1pass ships it; gives 1 when well formed, else an error code.
 *  - makeCommandAPDU(cmd, siteKey, cardData): cardData is the card's data as hex text; the answer
 *    is those bytes, a 4-byte check value over key, site key, command and data, then 90 00.
 *  - getError(): the last call's error code, 0 after a success.
 * Built by the pom with gcc against the JDK's JNI headers into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ERR_NO_KEY_DATA -1
#define ERR_BAD_KEY_DATA -2
#define ERR_KEY_NOT_LOADED -3
#define ERR_BAD_INPUT -4

static const char KEY_HEADER[] = "S1PASS-KEY/1";
static unsigned char key[32];
static int keyLoaded = 0;
static int lastError = 0;

static int hexValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* Decodes len hex digits into out; -1 when a digit is not hex. */
static int decodeHex(const char *hex, size_t len, unsigned char *out) {
    for (size_t i = 0; i < len / 2; i++) {
        int high = hexValue(hex[2 * i]), low = hexValue(hex[2 * i + 1]);
        if (high < 0 || low < 0) return -1;
        out[i] = (unsigned char) (high << 4 | low);
    }
    return 0;
}

/* FNV-1a, carried on from hash over the next bytes. */
static uint32_t fnv(uint32_t hash, const unsigned char *bytes, size_t len) {
    for (size_t i = 0; i < len; i++) {
        hash ^= bytes[i];
        hash *= 16777619u;
    }
    return hash;
}

JNIEXPORT jint JNICALL Java_kr_co_s1_mobilecard_s1mobilecard_JniS1Pass_loadKeyFile(JNIEnv *env, jobject self, jstring keyData) {
    keyLoaded = 0;
    const char *text = keyData == NULL ? NULL : (*env)->GetStringUTFChars(env, keyData, NULL);
    if (text == NULL || text[0] == '\0') {
        if (text != NULL) (*env)->ReleaseStringUTFChars(env, keyData, text);
        return lastError = ERR_NO_KEY_DATA;
    }
    size_t headerLength = strlen(KEY_HEADER);
    const char *hex = text + headerLength;
    while (*hex == '\r' || *hex == '\n') hex++;
    int wellFormed = strncmp(text, KEY_HEADER, headerLength) == 0 && strlen(hex) == 2 * sizeof key
            && decodeHex(hex, 2 * sizeof key, key) == 0;
    (*env)->ReleaseStringUTFChars(env, keyData, text);
    if (!wellFormed) return lastError = ERR_BAD_KEY_DATA;
    keyLoaded = 1;
    lastError = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_kr_co_s1_mobilecard_s1mobilecard_JniS1Pass_getError(JNIEnv *env, jobject self) {
    return lastError;
}

JNIEXPORT jbyteArray JNICALL Java_kr_co_s1_mobilecard_s1mobilecard_JniS1Pass_makeCommandAPDU(JNIEnv *env, jobject self,
        jbyteArray cmdApdu, jstring siteKey, jstring cardNum) {
    if (!keyLoaded) {
        lastError = ERR_KEY_NOT_LOADED;
        return NULL;
    }
    if (cmdApdu == NULL || siteKey == NULL || cardNum == NULL) {
        lastError = ERR_BAD_INPUT;
        return NULL;
    }
    const char *site = (*env)->GetStringUTFChars(env, siteKey, NULL);
    const char *card = (*env)->GetStringUTFChars(env, cardNum, NULL);
    size_t cardLength = strlen(card);
    jsize cmdLength = (*env)->GetArrayLength(env, cmdApdu);
    jbyte *cmd = (*env)->GetByteArrayElements(env, cmdApdu, NULL);
    unsigned char *answer = malloc(cardLength / 2 + 6);
    jbyteArray result = NULL;

    if (cardLength % 2 == 0 && decodeHex(card, cardLength, answer) == 0) {
        size_t dataLength = cardLength / 2;
        uint32_t check = fnv(2166136261u, key, sizeof key);
        check = fnv(check, (const unsigned char *) site, strlen(site));
        check = fnv(check, (const unsigned char *) cmd, (size_t) cmdLength);
        check = fnv(check, answer, dataLength);
        for (int i = 0; i < 4; i++) answer[dataLength + i] = (unsigned char) (check >> (24 - 8 * i));
        answer[dataLength + 4] = 0x90;
        answer[dataLength + 5] = 0x00;
        result = (*env)->NewByteArray(env, (jsize) dataLength + 6);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) dataLength + 6, (const jbyte *) answer);
        lastError = 0;
    } else {
        lastError = ERR_BAD_INPUT;
    }

    free(answer);
    (*env)->ReleaseByteArrayElements(env, cmdApdu, cmd, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, cardNum, card);
    (*env)->ReleaseStringUTFChars(env, siteKey, site);
    return result;
}
