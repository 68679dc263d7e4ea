package unnamed

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.dighole.vault.VaultVpnService

// Restarts the VPN read and write jobs after either of them has stopped.
internal class RestartVpnIoCoroutine(
    private val readRunning: Boolean,
    private val writeRunning: Boolean,
    private val vpnService: VaultVpnService
) {
    /**
     * Both flags are only logged; both jobs are cancelled whatever their values.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        Log.w(
            "VaultVpnService",
            "VPN I/O coroutines not active (read=$readRunning, write=$writeRunning), restarting..."
        )

        // Cancel existing jobs
        vpnService.vpnReadJob?.cancel()
        vpnService.vpnWriteJob?.cancel()

        // Wait a bit
        delay(500)

        // Restart I/O coroutines if service is still running and scope is active
        if (vpnService.isRunning.get() && scope.isActive) {
            // A cancelled job reports isActive false, so each loop is restarted unless another
            // caller set a live job during the 500 ms wait.
            if (vpnService.vpnReadJob?.isActive != true) {
                vpnService.startReadingPackets()
            }
            if (vpnService.vpnWriteJob?.isActive != true) {
                vpnService.startWritingPackets()
            }
            Log.d("VaultVpnService", "VPN I/O coroutines restarted")
        }
    }
}
