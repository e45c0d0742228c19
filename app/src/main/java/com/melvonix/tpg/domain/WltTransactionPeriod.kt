/*
 * Pairs a start and end Date as one value with equality.
 */
package com.melvonix.tpg.domain

import java.util.Date

data class WltTransactionPeriod(val start: Date, val end: Date)
