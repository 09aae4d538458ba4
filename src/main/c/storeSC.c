/* Native library storeSC: the keys behind com.meltano.msc.pwdjni.StoreJNI.
 * stringFromJNI()  - the local key (stored password, sensitive-word book);
 * stringFromJNI2() - the request key; the same as the local key, as the word book is written with one and read with the other;
 * getKeyFromJNI2() - the reply key. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_meltano_msc_pwdjni_StoreJNI_stringFromJNI(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "Mk7#pQ2z");
}

JNIEXPORT jstring JNICALL Java_com_meltano_msc_pwdjni_StoreJNI_stringFromJNI2(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "Mk7#pQ2z");
}

JNIEXPORT jstring JNICALL Java_com_meltano_msc_pwdjni_StoreJNI_getKeyFromJNI2(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "Rp4$wX9e");
}
