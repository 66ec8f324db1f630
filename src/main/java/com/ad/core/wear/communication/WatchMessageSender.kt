/*
 * Sends messages to connected wearable nodes through the Wearable node and message clients,
 * running each blocking Tasks.await on the IO dispatcher. getConnectedWearables lists the nodes,
 * while sendMessage marshals an optional payload and delivers it on a path; both swallow any
 * exception.
 */
package com.ad.core.wear.communication

import android.content.Context
import com.ad.core.utils.common.ParcelableUtils
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WatchMessageSender(
    private val appContext: Context
) {


    suspend fun getConnectedWearables(): List<Node>? {
        var connected: List<Node>? = null
        withContext(Dispatchers.IO) {
            try {
                // Stays null if the node query throws, so callers get null instead of an
                // exception.
                connected = Tasks.await(Wearable.getNodeClient(appContext).connectedNodes)
            } catch (exception: Exception) {
            }
        }
        return connected
    }

    @JvmOverloads
    suspend fun sendMessage(
        path: String,
        nodeId: String? = null,
        message: WearableMessage? = null
    ) = withContext(Dispatchers.IO) {
        val nodes = mutableSetOf<String>()
        val connectedNodesTask = Wearable.getNodeClient(appContext).connectedNodes
        // A null message goes out as an empty byte array, so only the path reaches the node.
        val data = message?.let { ParcelableUtils.marshall(it) } ?: ByteArray(0)

        // Send to the requested node if it is connected, otherwise to every connected node.
        try {
            val connectedNodes = Tasks.await(connectedNodesTask)
            connectedNodes.forEach { node ->
                nodes.add(node.id)
            }

            // With no connected nodes nothing is sent, even when nodeId was given.
            if (nodes.isNotEmpty()) {
                if (nodeId != null && nodes.contains(nodeId)) {
                    Tasks.await(Wearable.getMessageClient(appContext).sendMessage(nodeId, path, data))
                } else {
                    // Sends run one after another; the first failure leaves the loop for the
                    // catch, so later nodes are skipped.
                    nodes.forEach { connectedNode ->
                        Tasks
                            .await(
                                Wearable.getMessageClient(appContext)
                                    .sendMessage(connectedNode, path, data)
                            )
                    }
                }
            }
        } catch (exception: Exception) {

        }
    }
}
