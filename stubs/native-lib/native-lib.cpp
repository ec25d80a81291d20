// A plain stand-in for the app's native engine (the OpenGL ES screen and core), which is not
// rebuilt here. It draws nothing. It keeps the last fix and a destination that waits for the next
// fix, answers what its callers need, and logs each call through android.util.Log with the tag
// "native-lib".
#include <jni.h>

#include <cmath>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <string>

namespace {

struct Fix {
    double latitude = 0, longitude = 0;
    float speed = 0, bearing = 0;
};

struct Engine {
    Fix fix;
    bool destinationWaiting = false;
    double destLatitude = 0, destLongitude = 0;
};

Engine engine;

void log(JNIEnv* env, const char* format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass logClass = env->FindClass("android/util/Log");
    jmethodID info = env->GetStaticMethodID(logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = env->NewStringUTF("native-lib");
    jstring text = env->NewStringUTF(line);
    env->CallStaticIntMethod(logClass, info, tag, text);
    env->DeleteLocalRef(text);
    env->DeleteLocalRef(tag);
    env->DeleteLocalRef(logClass);
}

std::string chars(JNIEnv* env, jstring value) {
    const char* utf = env->GetStringUTFChars(value, nullptr);
    std::string result(utf);
    env->ReleaseStringUTFChars(value, utf);
    return result;
}

// Hands a point to GPSGoogleMapView.addDestination(Location).
void addDestination(JNIEnv* env, jobject mapView, double latitude, double longitude) {
    jclass locationClass = env->FindClass("android/location/Location");
    jobject location = env->NewObject(locationClass,
        env->GetMethodID(locationClass, "<init>", "(Ljava/lang/String;)V"), env->NewStringUTF("native-lib"));
    env->CallVoidMethod(location, env->GetMethodID(locationClass, "setLatitude", "(D)V"), latitude);
    env->CallVoidMethod(location, env->GetMethodID(locationClass, "setLongitude", "(D)V"), longitude);
    jclass mapClass = env->GetObjectClass(mapView);
    env->CallVoidMethod(mapView,
        env->GetMethodID(mapClass, "addDestination", "(Landroid/location/Location;)V"), location);
}

}  // namespace

extern "C" {

// ---- BaseActivity: renderer, touches, life cycle ----

JNIEXPORT void JNICALL Java_ca_belronor_base_BaseActivity_mwsGLinitJNI(JNIEnv* env, jobject, jfloat ppi) {
    log(env, "mwsGLinitJNI: ppi %.1f", ppi);
}

JNIEXPORT void JNICALL Java_ca_belronor_base_BaseActivity_mwsGLresizeJNI(JNIEnv* env, jobject, jlong size) {
    log(env, "mwsGLresizeJNI: %dx%d", (int) (size & 0xFFFF), (int) (size >> 16));
}

JNIEXPORT void JNICALL Java_ca_belronor_base_BaseActivity_mwsGLstepJNI(JNIEnv* env, jobject) {
    log(env, "mwsGLstepJNI: draws nothing");
}

JNIEXPORT void JNICALL Java_ca_belronor_base_BaseActivity_mwsGLtouchEventJNI(
        JNIEnv* env, jobject, jlong, jint action, jfloat x, jfloat y) {
    log(env, "mwsGLtouchEventJNI: action %d at (%.1f, %.1f)", action, x, y);
}

JNIEXPORT void JNICALL Java_ca_belronor_base_BaseActivity_mwsClearEnvJNI(JNIEnv* env, jobject) {
    engine = Engine();
    log(env, "mwsClearEnvJNI: cleared");
}

JNIEXPORT jboolean JNICALL Java_ca_belronor_base_BaseActivity_mwsBackPressedJNI(JNIEnv* env, jobject) {
    // The stand-in has no screens of its own to go back through.
    log(env, "mwsBackPressedJNI: not handled");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ca_belronor_base_BaseActivity_mwsObjActionJNI(JNIEnv* env, jclass, jint state) {
    // 0x28 and 0x29 are OBJ_ACTION_ENTER_FOREGROUND and OBJ_ACTION_ENTER_BACKGROUND.
    log(env, "mwsObjActionJNI: %s", state == 0x28 ? "foreground" : state == 0x29 ? "background" : "unknown");
}

// ---- GPSActivity: fixes, destination, parking memo ----

JNIEXPORT void JNICALL Java_ca_belronor_gpsgms_GPSActivity_updateLocationJNI(JNIEnv* env, jobject activity, jobject location) {
    jclass locationClass = env->GetObjectClass(location);
    engine.fix.latitude = env->CallDoubleMethod(location, env->GetMethodID(locationClass, "getLatitude", "()D"));
    engine.fix.longitude = env->CallDoubleMethod(location, env->GetMethodID(locationClass, "getLongitude", "()D"));
    engine.fix.speed = env->CallFloatMethod(location, env->GetMethodID(locationClass, "getSpeed", "()F"));
    engine.fix.bearing = env->CallFloatMethod(location, env->GetMethodID(locationClass, "getBearing", "()F"));
    log(env, "updateLocationJNI: %.6f, %.6f, %.1f m/s, bearing %.1f",
        engine.fix.latitude, engine.fix.longitude, engine.fix.speed, engine.fix.bearing);

    jclass activityClass = env->GetObjectClass(activity);
    if (engine.destinationWaiting) {
        engine.destinationWaiting = false;
        jobject mapView = env->CallObjectMethod(activity,
            env->GetMethodID(activityClass, "getGoogleMapView", "()Lca/belronor/gpsgms/GPSGoogleMapView;"));
        if (env->ExceptionCheck())
            return;
        addDestination(env, mapView, engine.destLatitude, engine.destLongitude);
        if (env->ExceptionCheck())
            return;
        log(env, "updateLocationJNI: destination %.6f, %.6f to the map", engine.destLatitude, engine.destLongitude);
    }
    env->CallVoidMethod(activity, env->GetMethodID(activityClass, "requestRender", "()V"));
}

JNIEXPORT void JNICALL Java_ca_belronor_gpsgms_GPSActivity_setDestinationJNI(JNIEnv* env, jclass, jstring query) {
    // Reads "lat,lon" from the q parameter of a geo query: q=45.5,-73.6 or q=45.5,-73.6(Label).
    std::string text = chars(env, query);
    size_t at = text.rfind("q=", 0) == 0 ? 0 : text.find("&q=");
    if (at != std::string::npos) {
        const char* start = text.c_str() + at + (at == 0 ? 2 : 3);
        char* end;
        double latitude = strtod(start, &end);
        if (end != start && *end == ',') {
            const char* lonStart = end + 1;
            double longitude = strtod(lonStart, &end);
            if (end != lonStart && (*end == '\0' || *end == '(' || *end == '&')) {
                engine.destLatitude = latitude;
                engine.destLongitude = longitude;
                engine.destinationWaiting = true;
                log(env, "setDestinationJNI: %.6f, %.6f waits for the next fix", latitude, longitude);
                return;
            }
        }
    }
    log(env, "setDestinationJNI: ignored \"%s\"", text.c_str());
}

JNIEXPORT void JNICALL Java_ca_belronor_gpsgms_GPSActivity_setParkingMemoJNI(JNIEnv* env, jobject, jstring memo) {
    log(env, "setParkingMemoJNI: \"%s\" at %.6f, %.6f", chars(env, memo).c_str(),
        engine.fix.latitude, engine.fix.longitude);
}

// ---- GPSGoogleMapView: picked points, DMS text, map mode ----

JNIEXPORT void JNICALL Java_ca_belronor_gpsgms_GPSGoogleMapView_setMapDestinationJNI(
        JNIEnv* env, jobject mapView, jdouble latitude, jdouble longitude) {
    if (latitude == 0 && longitude == 0) {
        log(env, "setMapDestinationJNI: no point picked");
        return;
    }
    engine.destLatitude = latitude;
    engine.destLongitude = longitude;
    engine.destinationWaiting = false;
    log(env, "setMapDestinationJNI: %.6f, %.6f to the map", latitude, longitude);
    addDestination(env, mapView, latitude, longitude);
}

JNIEXPORT jstring JNICALL Java_ca_belronor_gpsgms_GPSGoogleMapView_getDMSJNI(
        JNIEnv* env, jobject, jdouble value, jint mode, jint format) {
    // Degrees, minutes and seconds to a tenth, with N/S for mode 1 and E/W for mode 2.
    long long tenths = std::llround(std::fabs(value) * 36000.0);
    char hemisphere = mode == 1 ? (value < 0 ? 'S' : 'N') : (value < 0 ? 'W' : 'E');
    char text[64];
    snprintf(text, sizeof text, "%lld\xC2\xB0%02lld'%02lld.%lld\"%c", tenths / 36000, tenths % 36000 / 600,
        tenths % 600 / 10, tenths % 10, hemisphere);
    log(env, "getDMSJNI: %f (mode %d, format %d) is %s", value, mode, format, text);
    return env->NewStringUTF(text);
}

JNIEXPORT void JNICALL Java_ca_belronor_gpsgms_GPSGoogleMapView_setMapStateJNI(JNIEnv* env, jobject, jint state) {
    log(env, "setMapStateJNI: %d", state);
}

// ---- BillingManager: purchases ----

JNIEXPORT jstring JNICALL Java_ca_belronor_billinggms_BillingManager_mwsGetPidsJNI(JNIEnv* env, jobject) {
    // The real product ids belong to the engine; the stand-in's list is empty.
    log(env, "mwsGetPidsJNI: no product ids");
    return env->NewStringUTF("");
}

JNIEXPORT void JNICALL Java_ca_belronor_billinggms_BillingManager_vvsJNI(JNIEnv* env, jobject, jstring purchases) {
    // The stand-in holds no key: it verifies nothing and the app stays unpaid.
    // Each purchase is its JSON and its signature, each followed by ESC.
    std::string text = chars(env, purchases);
    size_t fields = 0;
    for (char c : text)
        fields += c == '\x1b';
    log(env, "vvsJNI: %zu purchases, none verified", fields / 2);
}

JNIEXPORT void JNICALL Java_ca_belronor_billinggms_BillingManager_skdtJNI(JNIEnv* env, jobject, jstring details) {
    log(env, "skdtJNI: %s", chars(env, details).c_str());
}

}  // extern "C"
