/* The native library MyApplication loads ("my_lib"). getKeyOne hides a key in the shipped app; this
 * build decodes nothing: it hands back the text it was given, still hidden. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_example_myapp_MyApplication_getKeyOne(JNIEnv *env, jclass cls, jstring str) {
    return str;
}
