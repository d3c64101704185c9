/*
 * Produces three request headers: a Unix-seconds timestamp, a 32-character hex nonce from the
 * shared SecureRandom, and a hex HMAC-SHA256 signature. The signature covers the UTF-8 method,
 * path, timestamp and nonce followed by the raw body bytes, all joined with no separators. A
 * verifier has to rebuild exactly this byte sequence, with the same secret, to get a matching
 * signature.
 */
package com.pelroto.vpn

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSigner {
    private val secureRandom = SecureRandom()
    
    /**
     * Generates X-Timestamp, X-Nonce, and X-Signature headers.
     * Algorithm: HMAC-SHA256(secret, [method, path, timestamp, nonce, body].join(""))
     */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun sign(method: String, path: String, body: ByteArray, secret: String): Map<String, String> {
        // Whole seconds: integer division drops the milliseconds, so 12345678 ms becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonceBytes = ByteArray(16)
        secureRandom.nextBytes(nonceBytes)
        // Each byte becomes two lowercase hex digits, and Formatter treats negative bytes as
        // unsigned, so -1 gives "ff"; 16 bytes yield 32 characters.
        val nonce = nonceBytes.joinToString("") { "%02x".format(it) }
        
        // [method, path, timestamp, nonce, body] joined with empty string
        // The byte array is built directly so the body stays binary-safe
        val methodBytes = method.toByteArray(Charsets.UTF_8)
        val pathBytes = path.toByteArray(Charsets.UTF_8)
        val timestampBytes = timestamp.toByteArray(Charsets.UTF_8)
        val nonceUtf8Bytes = nonce.toByteArray(Charsets.UTF_8)
        
        // Sized to the exact sum of the parts, so the copies below fill every slot.
        val message = ByteArray(
            methodBytes.size + pathBytes.size + timestampBytes.size + nonceUtf8Bytes.size + body.size
        )
        
        // offset moves forward after each copy so the parts sit back to back; method "GET" and
        // path "/a" therefore begin the message as "GET/a".
        var offset = 0
        System.arraycopy(methodBytes, 0, message, offset, methodBytes.size)
        offset += methodBytes.size
        System.arraycopy(pathBytes, 0, message, offset, pathBytes.size)
        offset += pathBytes.size
        System.arraycopy(timestampBytes, 0, message, offset, timestampBytes.size)
        offset += timestampBytes.size
        System.arraycopy(nonceUtf8Bytes, 0, message, offset, nonceUtf8Bytes.size)
        offset += nonceUtf8Bytes.size
        System.arraycopy(body, 0, message, offset, body.size)
        
        // A fresh Mac is obtained for each call, so concurrent calls do not share one instance.
        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKey)
        
        val hmacBytes = mac.doFinal(message)
        // The 32-byte digest becomes a 64-character lowercase hex string.
        val hex = hmacBytes.joinToString("") { "%02x".format(it) }
        
        return mapOf(
            "X-Timestamp" to timestamp,
            "X-Nonce" to nonce,
            "X-Signature" to hex
        )
    }
}
