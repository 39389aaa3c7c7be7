/*
 * Encrypts and decrypts chat text with AES-GCM under a key derived only from the chat room id, so
 * any caller with the same room id rebuilds the same key. Encryption returns the Base64 ciphertext
 * together with the Base64 IV the cipher chose, and decryption needs that exact pair back.
 */
package com.example.chatflare

import android.util.Base64
import com.example.chatflare.msgdataClass.EncryptedMessage
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SharedMessageEncryption {
        /**
         * Hashes the room id's UTF-8 bytes with SHA-256, and the 32-byte digest becomes an AES-256
         * key.
         */
        private fun generateKey(chatRoomId: String): SecretKey {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(chatRoomId.toByteArray())
            return SecretKeySpec(hashBytes, "AES")
        }

        fun encryptMessage(plainText: String, chatRoomId: String): EncryptedMessage {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, generateKey(chatRoomId))

            val encryptedBytes = cipher.doFinal(plainText.toByteArray())
            // No IV was given to init, so the provider generated one. It must be read back here
            // because decryption cannot work without it.
            val iv = cipher.iv

            val encryptedContentBase64 = Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
            val ivBase64 = Base64.encodeToString(iv, Base64.DEFAULT)

            return EncryptedMessage(encryptedContentBase64, ivBase64)
        }

        fun decryptMessage(encryptedMessage: EncryptedMessage, chatRoomId: String): String {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = generateKey(chatRoomId)

            val iv = Base64.decode(encryptedMessage.iv, Base64.DEFAULT)
            // 128 is the authentication tag length in bits. doFinal checks this tag and throws if
            // the content, the IV or the room id does not match.
            val spec = GCMParameterSpec(128, iv)

            cipher.init(Cipher.DECRYPT_MODE, key, spec)

            val encryptedBytes = Base64.decode(encryptedMessage.content, Base64.DEFAULT)
            val decryptedBytes = cipher.doFinal(encryptedBytes)

            return String(decryptedBytes)
        }
    }
