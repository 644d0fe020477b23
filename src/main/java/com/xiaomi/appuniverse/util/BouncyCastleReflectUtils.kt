/*
 * Reaches the platform's bundled Bouncy Castle classes only through ReflectUtils, by class name,
 * so nothing here links against them at compile time. Each resolved class, method signature,
 * provider name and owner object is kept in a companion field after the first lookup that gives a
 * non-null value. A lookup that gives null is not stored, so the next call tries again. encode and
 * decode share the cached Base64 class, and the provider getters share the cached provider class.
 */
package com.xiaomi.appuniverse.util

class BouncyCastleReflectUtils {

    companion object{


        /**
         * These caches start null and are filled on first use by their matching getter.
         */
        private var bouncyCastleProviderClass: Class<out java.security.Provider>? = null
        private var bouncyCastleBase64Class: Class<*>? = null
        private var rfc4519StyleOwner: Any? = null

        private var providerName: String? = null

        /**
         * Built the first time encode or decode runs with the Base64 class present, then reused
         * for every later call.
         */
        private var encodeMethodSignature: String? = null
        private var decodeMethodSignature: String? = null


        private const val BOUNCYCASTLEPROVIDER_NAME =
            "com.android.org.bouncycastle.jce.provider.BouncyCastleProvider"

        private const val BOUNCYCASTLE_BASE64_NAME =
            "com.android.org.bouncycastle.util.encoders.Base64"


        private const val RFC4519STYLE_NAME =
            "com.android.org.bouncycastle.asn1.x500.style.RFC4519Style"

        private fun getBouncyCastleBase64Class(): Class<*>? {
            if (bouncyCastleBase64Class == null) {
                bouncyCastleBase64Class =
                    ReflectUtils.getClass(BOUNCYCASTLE_BASE64_NAME)
            }
            return bouncyCastleBase64Class
        }


        /**
         * Calls the static decode(String) method through reflection with a null target. It returns
         * null when the Base64 class cannot be resolved.
         */
        fun decode(data: String?): ByteArray? {
            val clazz = getBouncyCastleBase64Class()
            return if (clazz != null) {
                if (decodeMethodSignature == null) {
                    decodeMethodSignature = ReflectUtils.getMethodSignature(ByteArray::class.java, String::class.java)
                }
                ReflectUtils.invokeObject(clazz, null, "decode", decodeMethodSignature, data) as ByteArray?
            } else null
        }


        /**
         * Mirrors decode, but looks up the static encode method with a ByteArray parameter and
         * passes the bytes straight through.
         */
        fun encode(data: ByteArray?): ByteArray? {
            val clazz = getBouncyCastleBase64Class()
            return if (clazz != null) {
                if (encodeMethodSignature == null) {
                    encodeMethodSignature = ReflectUtils.getMethodSignature(ByteArray::class.java, ByteArray::class.java)
                }
                ReflectUtils.invokeObject(clazz, null, "encode", encodeMethodSignature, data) as ByteArray?
            } else null
        }


        fun getBouncyCastleProvider(): java.security.Provider? {
            // Unlike the class, the instance is not cached, so each call builds a new provider
            // through the default constructor.
            return getBouncyCastleProviderClass()?.let { ReflectUtils.newByDefaultConstructor(it) }
        }


        fun getBouncyCastleProviderClass(): Class<out java.security.Provider>? {
            if (bouncyCastleProviderClass == null) {
                bouncyCastleProviderClass =
                    ReflectUtils.getClass(BOUNCYCASTLEPROVIDER_NAME) as Class<out java.security.Provider>?
            }
            return bouncyCastleProviderClass
        }


        fun getBouncyCastleProviderName(): String? {
            if (providerName == null) {
                val clazz = getBouncyCastleProviderClass()
                if (clazz != null) {
                    // Reads the static PROVIDER_NAME field, using a null target object. The name
                    // is cached only when it comes back non-null.
                    providerName = ReflectUtils.getFieldValue(
                        clazz, null, "PROVIDER_NAME"
                    ) as String?
                }
            }
            return providerName
        }



        /**
         * Resolves the RFC4519Style class on every call until its "owner" field value comes back
         * non-null, because the class itself is never cached.
         */
        fun getRfc4519StyleOwner(): Any? {
            if (rfc4519StyleOwner == null) {
                val rfc4519StyleClass =
                    ReflectUtils.getClass(RFC4519STYLE_NAME)
                if (rfc4519StyleClass != null) {
                    rfc4519StyleOwner = ReflectUtils.getFieldValue(
                        rfc4519StyleClass, null, "owner"
                    )
                }
            }
            return rfc4519StyleOwner
        }
    }

}
