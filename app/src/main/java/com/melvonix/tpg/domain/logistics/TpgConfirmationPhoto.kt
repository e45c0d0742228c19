/*
 * Models a photo file linked to a pickup dispatch order, a dropoff dispatch order, or both. It is
 * built either locally from orders and a file, copying owner and group from them, or from JSON,
 * rebuilding each link from its id; toJson writes both links after the base fields.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.filestorage.OMFile
import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.serialization.uuidOrThrow
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class TpgConfirmationPhoto : OMFile {

    var pickupDispatchOrder: OMReference<TpgDispatchOrder>? = null
    var dropoffDispatchOrder: OMReference<TpgDispatchOrder>? = null

    /**
     * Supplies the path used for universe sync of this type.
     */
    companion object: OMObjectProtocol.UniverseSyncSupporting {
        override val path: String = "tpg_confirmation_photos"
    }

    internal constructor(
        pickupDispatchOrder: TpgDispatchOrder?,
        dropoffDispatchOrder: TpgDispatchOrder?,
        file: File,
        mimetype: String = "image/jpeg",
    ) : super(
        file = file,
        mimetype = mimetype
    ) {
        pickupDispatchOrder?.let {
            this.pickupDispatchOrder = OMReference<TpgDispatchOrder>(it)
            ownerUuid = it.ownerUuid
            groupUuid = it.groupUuid
        }

        // This block runs second, so when both orders are given, the dropoff order's owner and
        // group overwrite the pickup's.
        dropoffDispatchOrder?.let {
            this.dropoffDispatchOrder = OMReference<TpgDispatchOrder>(it)
            ownerUuid = it.ownerUuid
            groupUuid = it.groupUuid
        }
    }

    @Throws(JSONException::class)
    internal constructor(
        json: JSONObject
    ) : super (
        json = json
    ) {
        // An absent or non-object key leaves the link null; a present object lacking an id string
        // makes getString throw JSONException.
        this.pickupDispatchOrder = json.optJSONObject("pickupDispatchOrder")
            ?.let {
                OMReference<TpgDispatchOrder>(
                    it.getString("id").uuidOrThrow,
                    TpgDispatchOrder::class.java
                )
            }

        this.dropoffDispatchOrder = json.optJSONObject("dropoffDispatchOrder")
            ?.let {
                OMReference<TpgDispatchOrder>(
                    it.getString("id").uuidOrThrow,
                    TpgDispatchOrder::class.java
                )
            }
    }

    /**
     * A null link is put as null, which JSONObject treats as removing the key, so the JSON
     * constructor reads it back as null.
     */
    override fun toJson(): JSONObject {
        return super.toJson()
            .put("pickupDispatchOrder", pickupDispatchOrder?.toJson())
            .put("dropoffDispatchOrder", dropoffDispatchOrder?.toJson())
    }
}
