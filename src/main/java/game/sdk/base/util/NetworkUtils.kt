package game.sdk.base.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import java.security.MessageDigest

object NetworkUtils {
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, as in airplane mode, counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * getPackageInfo throws for an unknown package instead of returning null, so the exception is
     * the "not installed" answer.
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun launchApp(context: Context, packageName: String) {
        // A package with no launcher activity gives null, and then nothing is started.
        context.packageManager.getLaunchIntentForPackage(packageName)?.let { context.startActivity(it) }
    }

    fun openUrl(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Makers that block installing a downloaded APK get the download page instead. */
    fun prefersWebDownload(): Boolean =
        Build.MANUFACTURER.lowercase() in setOf("huawei", "honor")

    /** Digits, Latin letters and symbols; Chinese characters and the separators `·`, `.` and space pass. */
    fun hasInvalidNameChars(name: String): Boolean =
        Regex("[^\\u4e00-\\u9fa5·. ]").containsMatchIn(name)

    /**
     * The whole text must match, unlike containsMatchIn above.
     */
    fun matchesRegex(pattern: String, text: String): Boolean = Regex(pattern).matches(text)

    /** MD5 hex of the app's signing certificate; empty when the app holds none. */
    @Suppress("DEPRECATION")
    fun gameSign(context: Context): String {
        val signatures = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        // A null or empty signature list gives the empty string.
        val cert = signatures?.firstOrNull() ?: return ""
        // %02x formats a negative Byte as unsigned (-1 gives "ff"), so each byte is two digits and
        // the hash 32 characters.
        return MessageDigest.getInstance("MD5").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
