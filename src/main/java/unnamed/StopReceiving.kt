package unnamed

import kotlinx.coroutines.cancelAndJoin

/**
 * Returns at once when receiveJob is null. Otherwise it suspends until the job has ended.
 */
private suspend fun stopReceiving(owner: EdgeNode) {
    // Cancel the receive job and wait for it to finish
    val job = owner.receiveJob ?: return
    job.cancelAndJoin()
}
