/*
 * Computed properties that judge a quotation's validity, expiry and lock against the current clock
 * on every read, and read through to its linked request.
 */
package com.melvonix.tpg.domain.logistics

import java.util.Date

val TpgQuotation.isValid: Boolean get() {
  if (quotationStatus == TpgQuotation.QuotationStatus.Cancelled) {
    return false
  }

  return !hasExpired
}

val TpgQuotation.hasExpired: Boolean get() {
  val validUntil = validUntil
  // A missing validUntil counts as expired, and so does an expired linked request.
  return validUntil == null || validUntil < Date() || (quotationRequest?.actualObject?.hasExpired ?: false)
}

val TpgQuotation.isLocked: Boolean get() {
  val lockUntil = lockUntil
  return lockUntil != null && Date() < lockUntil
}

val TpgQuotation.quotationRequestExpireAt: Date? get() {
  return quotationRequest?.actualObject?.expireAt
}

val TpgQuotation.quotationRequestStatus get() = quotationRequest?.actualObject?.quotationRequestStatus
