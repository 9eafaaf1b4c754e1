/*
 * Base64-encodes a string's bytes on one line, with null encoded as empty.
 */
package game.sdk.base.util

import android.util.Base64

object StringCodec {
    fun encode(text: String?): String =
        Base64.encodeToString(text.orEmpty().toByteArray(), Base64.NO_WRAP)
}
