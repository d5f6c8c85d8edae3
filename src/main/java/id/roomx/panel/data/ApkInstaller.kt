package id.roomx.panel.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.net.HttpURLConnection
import java.net.URL

/**
 * Unduh APK dari [UpdateInfo.url] dan pasang lewat [PackageInstaller] (tulis session lalu commit).
 * Sebagai device owner pemasangan berjalan tanpa konfirmasi; selain itu sistem menanyakan pengguna.
 * Bukan suspend — pemanggil menjalankannya di luar main thread.
 */
class ApkInstaller(private val context: Context) {

    sealed interface Result {
        /** Session sudah di-commit ke installer. */
        data object Started : Result
        /** Unduhan gagal: status bukan 200, atau -1 bila jaringan gagal sebelum session dibuat. */
        data class DownloadFailed(val status: Int) : Result
        /** Session installer tak bisa dibuat, ditulis atau di-commit. */
        data class InstallFailed(val message: String?) : Result
    }

    fun downloadAndInstall(info: UpdateInfo): Result {
        var conn: HttpURLConnection? = null
        val installer = context.packageManager.packageInstaller
        var sessionId = -1
        return try {
            val connection = URL(info.url).openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            // The build is streamed straight into the session, so each read may wait on the
            // installer as well as the network.
            connection.readTimeout = 30_000
            connection.setRequestProperty("Connection", "close")
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) return Result.DownloadFailed(code)
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                // A length of -1 tells the installer the size is unknown.
                session.openWrite("panel-${info.versionCode}.apk", 0, connection.contentLengthLong).use { out ->
                    connection.inputStream.use { it.copyTo(out) }
                    session.fsync(out)
                }
                val status = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(status.intentSender)
            }
            Result.Started
        } catch (e: Exception) {
            // A session left half-written is dropped so it doesn't hold the staged bytes.
            if (sessionId < 0) return Result.DownloadFailed(-1)
            runCatching { installer.abandonSession(sessionId) }
            Result.InstallFailed(e.message)
        } finally {
            conn?.disconnect()
        }
    }

    private companion object {
        const val ACTION_INSTALL_STATUS = "id.roomx.panel.INSTALL_STATUS"
    }
}
