/*
 * Runs the installer's download-and-install for one update as a suspending action.
 */
package id.roomx.panel.ui

import id.roomx.panel.data.ApkInstaller
import id.roomx.panel.data.UpdateInfo

import kotlinx.coroutines.CoroutineScope

internal class DownloadAndInstallAction(private val installer: ApkInstaller, private val info: UpdateInfo) : suspend (CoroutineScope) -> ApkInstaller.Result? {
    /**
     * Any exception thrown by the installer is caught and becomes null rather than reaching the
     * caller.
     */
    override suspend fun invoke(scope: CoroutineScope): ApkInstaller.Result? = runCatching { installer.downloadAndInstall(info) }.getOrNull()
}
