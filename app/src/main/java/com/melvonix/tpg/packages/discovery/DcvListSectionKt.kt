/*
 * Maps each list section discovery type to the object class its items hold. It also resolves an
 * item reference to the concrete object by rebuilding the reference with that class. Both when
 * expressions must cover every DiscoveryType, so a new type needs a branch in each.
 */
package com.melvonix.tpg.packages.discovery

import com.melvonix.firmament.objectmodel.OMObject
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.domain.merchantable.TpgPromotion
import com.melvonix.tpg.domain.ratings.TpgRating
import com.melvonix.tpg.packages.categories.CatCategory
import kotlin.reflect.KClass

fun DcvListSection.DiscoveryType.itemClass(): KClass<out OMObject> =
    when (this) {
        DcvListSection.DiscoveryType.CATEGORY -> CatCategory::class
        DcvListSection.DiscoveryType.PROMOTION -> TpgPromotion::class
        DcvListSection.DiscoveryType.RATING -> TpgRating::class
        DcvListSection.DiscoveryType.LINK -> DcvDiscoveryLink::class
    }

/**
 * Only item's id is reused and its class is replaced by this type's, so with LINK the id is looked
 * up as a DcvDiscoveryLink.
 */
fun DcvListSection.DiscoveryType.actualDiscoverable(item: OMReference<ConcreteDiscoverable>): Discoverable? =
    when (this) {
        DcvListSection.DiscoveryType.CATEGORY -> OMReference(id = item.id, `class` = CatCategory::class.java).actualObject
        DcvListSection.DiscoveryType.PROMOTION -> OMReference(id = item.id, `class` = TpgPromotion::class.java).actualObject
        DcvListSection.DiscoveryType.RATING -> OMReference(id = item.id, `class` = TpgRating::class.java).actualObject
        DcvListSection.DiscoveryType.LINK -> OMReference(id = item.id, `class` = DcvDiscoveryLink::class.java).actualObject
    }
