/*
 * Derived values for showing a quotation request: whether a transporter company has quoted, a
 * default validity date, region and date labels, the valid-quote price range and expiry. Each
 * reads the request's fields and resolved references, keeps no state, and falls back to "-" or an
 * empty string rather than null.
 */
package com.melvonix.tpg.domain.logistics

import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.tpg.domain.formatted
import com.melvonix.tpg.domain.priceDisplay
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile
import java.util.Date

/**
 * Returns at the first quotation from the company that isn't Cancelled and has isValid true.
 * Cancelled or invalid ones from the same company are passed over and the search goes on.
 */
fun TpgQuotationRequest.hasValidQuote(company: OMReference<TpgTransporterProfile>): Boolean {
  for (quoteRef in quotations) {
    val quote = OMReference<TpgQuotation>(quoteRef.id, TpgQuotation::class.java)
    if (quote.actualObject?.company?.id == company.id) {
      val cancelled = quote.actualObject?.quotationStatus == TpgQuotation.QuotationStatus.Cancelled
      if (!cancelled && quote.actualObject?.isValid == true) {
        return quoteRef.actualObject != null
      }
    }
  }

  return false
}

/**
 * Unlike hasValidQuote, the first quotation from the company decides the answer, whatever its
 * status.
 */
fun TpgQuotationRequest.hasQuote(company: OMReference<TpgTransporterProfile>): Boolean {
  for (quoteRef in quotations) {
    val quote = OMReference<TpgQuotation>(quoteRef.id, TpgQuotation::class.java)
    if (quote.actualObject?.company?.id == company.id) {
      return quoteRef.actualObject != null
    }
  }

  return false
}

/**
 * Falls back from pickupDateUntil to expireAt to now's startOfDay, and never returns a date before
 * that. An until date last week gives today's startOfDay.
 */
val TpgQuotationRequest.defaultQuotationValidUntil get(): Date {
  val now = Date().startOfDay()
  var latestDeliveryDate = pickupDateUntil ?: expireAt ?: now
  if (now > latestDeliveryDate) {
    latestDeliveryDate = now
  }

  return latestDeliveryDate
}

val TpgQuotationRequest.itemType get(): TpgItem.ItemType? {
  return item?.actualObject?.itemType
}

val TpgQuotationRequest.formattedCategory get(): String {
  return listOfNotNull(categoryTitle, subcategoryTitle).joinToString(" > ").ifBlank { "-" }
}

val TpgQuotationRequest.fromRegion get() = fromAddress?.actualObject?.region ?: ""

val TpgQuotationRequest.toRegion get() = toAddress?.actualObject?.region ?: ""

/**
 * Returns a single date/time formatted string if [pickupDateUntil] equals [pickupDateBegin].
 * Otherwise, return a range text.
 */
val TpgQuotationRequest.pickupDateDisplay get(): String {
  var display = "-"
  // No until date gives "-" even when a begin date is set, and so does an until date without a
  // begin date.
  pickupDateUntil?.let { pickupDateUntil ->
    if (pickupDateBegin != null && pickupDateUntil.time != pickupDateBegin?.time) {
      return "${pickupDateBegin?.formatted()} - ${pickupDateUntil?.formatted()}"
    } else {
      display = pickupDateBegin?.formatted() ?: display
    }
  }

  return display
}

/**
 * Returns a single date/time formatted string if [dropoffDateUntil] equals [dropoffDateBegin].
 * Otherwise, return a range text.
 */
val TpgQuotationRequest.dropoffDateDisplay get(): String {
  var display = "-"
  if (dropoffDateUntil != null) {
    if (dropoffDateBegin != null && dropoffDateUntil!!.time != dropoffDateBegin?.time) {
      return "${dropoffDateBegin?.formatted()} - ${dropoffDateUntil?.formatted()}"

    } else {
      display = dropoffDateBegin?.formatted() ?: display
    }

  } else {
    // Unlike the pickup text, a missing until date shows an open range: the begin date, then " -
    // ".
    display = "${dropoffDateBegin?.formatted() ?: display} - "
  }

  return display
}

val TpgQuotationRequest.quotationsPriceRange get(): String = run {
  // No quotation offered yet.
  if (quotationsValidCount < 1) {
    return@run "-"
  }

  // Null bounds are dropped, so with only the max known, prices[0] is the max. Equal bounds print
  // one price.
  val prices = listOfNotNull(quotationsValidMinPriceInCents, quotationsValidMaxPriceInCents)

  when {
    prices.size > 1 && prices[0] != prices[1] -> {
      // min. quotation price to max. quotation price.
      "${prices[0].priceDisplay("RM")} - ${prices[1].priceDisplay("RM")}"
    }

    !prices.isEmpty() -> {
      prices[0].priceDisplay("RM")
    }

    else -> {
      "-"
    }
  }
}

val TpgQuotationRequest.hasExpired get(): Boolean {
  // A request with no expireAt never expires.
  return expireAt != null && expireAt!! < Date()
}
