/*
 * libblfhelper: the native side of com.cylalor.blfhelper.NativeUtil, which FilterService asks for
 * the filter colours and the overlay window's flags and format.
 *
 * Colours of a colour temperature are those of a black body at that many kelvin, by Tanner
 * Helland's published fit of blackbody RGB ("How to Convert Temperature (K) to RGB", 2012),
 * clamped to 0..255. Below about 1000 K the fit gives pure red.
 */
#include <jni.h>
#include <math.h>

/* 1-based entries 6, 7, 8 of ColorTemperatures.TEMPERATURES, which FilterService asks for by index. */
static const int SPECIAL_CT[] = {3200, 500, 3300};

/* WindowManager.LayoutParams: FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS */
#define OVERLAY_FLAGS (0x00000008 | 0x00000010 | 0x00000100 | 0x00000200)
/* PixelFormat.TRANSLUCENT */
#define FORMAT_TRANSLUCENT (-3)
/* The dark filter (entry 200): opaque black; FilterService sets its alpha from the intensity. */
#define DARK_FILTER_COLOR ((jint) 0xFF000000)

static int clamp255(double v) {
    if (!(v > 0)) return 0;  /* also NaN */
    return v > 255 ? 255 : (int) (v + 0.5);
}

static void blackbody(int kelvin, int rgb[3]) {
    double t = kelvin / 100.0;
    rgb[0] = t <= 66 ? 255 : clamp255(329.698727446 * pow(t - 60, -0.1332047592));
    rgb[1] = t <= 66 ? clamp255(99.4708025861 * log(t) - 161.1195681661)
                     : clamp255(288.1221695283 * pow(t - 60, -0.0755148492));
    rgb[2] = t >= 66 ? 255 : t <= 19 ? 0 : clamp255(138.5177312231 * log(t - 10) - 305.0447927307);
}

static jintArray argb_array(JNIEnv *env, int a, const int rgb[3]) {
    jint v[4] = {a, rgb[0], rgb[1], rgb[2]};
    jintArray arr = (*env)->NewIntArray(env, 4);
    if (arr != NULL) (*env)->SetIntArrayRegion(env, arr, 0, 4, v);
    return arr;
}

JNIEXPORT jintArray JNICALL
Java_com_cylalor_blfhelper_NativeUtil_getColorByCt(JNIEnv *env, jclass cls, jint ct) {
    int rgb[3];
    blackbody(ct, rgb);
    return argb_array(env, 255, rgb);
}

/* {percent * 255 / 100, r, g, b} for types 6..8; null for any other type (the caller then uses 0). */
JNIEXPORT jintArray JNICALL
Java_com_cylalor_blfhelper_NativeUtil_getSpecilColor(JNIEnv *env, jclass cls, jint percent, jint type) {
    int rgb[3];
    if (type < 6 || type > 8) return NULL;
    blackbody(SPECIAL_CT[type - 6], rgb);
    return argb_array(env, percent * 255 / 100, rgb);
}

JNIEXPORT jint JNICALL
Java_com_cylalor_blfhelper_NativeUtil_getColor(JNIEnv *env, jclass cls, jint index) {
    return DARK_FILTER_COLOR;
}

JNIEXPORT jint JNICALL
Java_com_cylalor_blfhelper_NativeUtil_getFlag(JNIEnv *env, jclass cls) {
    return OVERLAY_FLAGS;
}

JNIEXPORT jint JNICALL
Java_com_cylalor_blfhelper_NativeUtil_getFormat(JNIEnv *env, jclass cls) {
    return FORMAT_TRANSLUCENT;
}
