package game.sdk.base.util

import android.os.Environment
import java.io.File

// The device's real-name verification, kept on shared external storage so that it outlives the app's own data.
object SessionManager {
    @Suppress("DEPRECATION")
    private val tokenFile
        get() = File(Environment.getExternalStorageDirectory(), ".realname/token")

    /**
     * A missing file, or one holding only whitespace, counts as not verified.
     */
    fun isLoggedIn(): Boolean = tokenFile.run { isFile && readText().isNotBlank() }

    fun saveToken(token: String) {
        // Creates the folder first. writeText replaces any earlier token.
        tokenFile.apply { parentFile?.mkdirs() }.writeText(token)
    }
}
