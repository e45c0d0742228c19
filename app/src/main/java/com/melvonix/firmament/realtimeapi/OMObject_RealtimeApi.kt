/*
 * Creates realtime subscriptions whose socket room is a collection path, a slash and an id, taken
 * either from a loaded object through its type's companion or from a reference.
 */
package com.melvonix.firmament.realtimeapi

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference

@Throws(IllegalAccessException::class, NoSuchFieldException::class)
fun <ReceiverType: OMObject> OMObject.realtimeSubscription(receiverType: Class<ReceiverType>): OMRealtimeSubscription<ReceiverType> {
    val realtimeSubscription = OMRealtimeSubscription(receiverType)

    // The receiver type's companion object provides the collection path
    val companionObject = receiverType.getDeclaredField("Companion").get(null)
        as OMObjectProtocol.UniverseSyncSupporting
    realtimeSubscription.socketRoomName = "${companionObject.path}/${this.id}"

    return realtimeSubscription
}

fun <ReceiverType: OMObject> OMReference<*>.realtimeSubscription(receiverType: Class<ReceiverType>): OMRealtimeSubscription<ReceiverType> {
    val realtimeSubscription = OMRealtimeSubscription(receiverType)
    // The reference supplies its own path, so no reflection or checked exceptions are involved
    // here.
    realtimeSubscription.socketRoomName = "${this.path}/${this.id}"

    return realtimeSubscription
}
