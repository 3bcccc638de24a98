package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.vendors

import android.content.Context
import io.realm.RealmConfiguration
import io.realm.RealmList
import io.realm.RealmObject
import java.security.SecureRandom

/**
 * Appends in list order and returns the receiver for chaining.
 */
fun <T : RealmObject> RealmList<T>.put(items: List<T>): RealmList<T> {
  items.forEach { this.add(it) }
  return this
}

// Uses the encryption key stored in app-private storage, generating and saving a new one if none exists
fun RealmConfiguration.Builder.autoEncrypt(ctx: Context) : RealmConfiguration.Builder {
  val secretKeyFileName = "6s4VqargnWnbDWt"
  val secretKeyFile = ctx.getFileStreamPath(secretKeyFileName)
  val secretKeyFileContent = if (secretKeyFile.exists()) secretKeyFile.readBytes() else null

  // Created once and reused on every open, since a different key cannot open an existing encrypted
  // file.
  val secretKey = secretKeyFileContent ?: ByteArray(64).also {
    SecureRandom().nextBytes(it)
    secretKeyFile.writeBytes(it)
  }

  this.encryptionKey(secretKey)

  return this
}
