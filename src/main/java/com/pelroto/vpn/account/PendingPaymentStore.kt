/*
 * Holds at most one payment record, an order id plus recovery token, encrypted as JSON under an
 * AES-256 key that key() looks up or creates in the Android Keystore. save() encrypts and writes
 * the record, load() decodes, decrypts and checks it, and clear() removes it. A new record can
 * only be saved after clear() has removed the old one.
 */
package com.pelroto.vpn.account

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Atomically stores at most one pending payment using an Android Keystore-backed
 * AES/GCM key. All access is serialized and synchronous.
 */
class PendingPaymentStore(
    context: Context,
    private val prefsName: String = DEFAULT_PREFS_NAME,
    private val keyAlias: String = DEFAULT_KEY_ALIAS,
) {
    data class Pending(val orderId: String, val recoveryToken: String)

    private val prefs = context.applicationContext
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    @Synchronized
    fun save(pending: Pending): Boolean = try {
        // save() tests whether the raw entry exists, not whether it decrypts, so an entry that
        // load() rejects still makes save() return false until clear() is called.
        if (prefs.contains(KEY)) {
            false
        } else {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key())
            // No IV is passed in, so the Keystore cipher picks a fresh random one, which
            // randomized encryption on the key requires; it is kept so load() can rebuild the GCM
            // parameters.
            val iv = cipher.iv
            val plaintext = JSONObject()
                .put("orderId", pending.orderId)
                .put("recoveryToken", pending.recoveryToken)
                .toString()
                .toByteArray(Charsets.UTF_8)
            val encrypted = cipher.doFinal(plaintext)
            // Stored layout is IV then ciphertext with the 16-byte tag appended, so a 60-byte JSON
            // string gives 12 + 60 + 16 = 88 bytes before Base64; commit() makes the returned
            // Boolean reflect the write.
            prefs.edit()
                .putString(KEY, Base64.encodeToString(iv + encrypted, Base64.NO_WRAP))
                .commit()
        }
    } catch (_: Exception) {
        false
    }

    @Synchronized
    fun load(): Pending? = try {
        val encoded = prefs.getString(KEY, null) ?: return null
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        // Anything no longer than the 12-byte IV holds no ciphertext, so it is treated as absent.
        if (bytes.size <= IV_SIZE) {
            null
        } else {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(TAG_BITS, bytes.copyOfRange(0, IV_SIZE)),
            )
            val plaintext = cipher.doFinal(bytes.copyOfRange(IV_SIZE, bytes.size))
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            val orderId = json.getString("orderId")
            val token = json.getString("recoveryToken")
            if (orderId.isBlank() || token.isBlank()) null else Pending(orderId, token)
        }
    } catch (_: Exception) {
        // Bad Base64, a missing key, a failed tag check or missing JSON fields all end here, so
        // callers see null in every one of these cases.
        null
    }

    /**
     * commit() writes synchronously and reports success, unlike apply().
     */
    @Synchronized
    fun clear(): Boolean = prefs.edit().remove(KEY).commit()

    /**
     * Reuses the Keystore entry under keyAlias when one exists and generates it otherwise.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)
            ?.secretKey
            ?.let { return it }

        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
            }
            .generateKey()
    }

    private companion object {
        const val KEY = "pending_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
        const val DEFAULT_PREFS_NAME = "saturn_pending_payment"
        const val DEFAULT_KEY_ALIAS = "saturn_pending_payment_v1"
    }
}
