/*
 * One shared handle through which the refresh query reads and writes publishAt on whichever
 * DcvDiscovery it passes as receiver.
 */
package com.melvonix.tpg.common.android.packages.discovery.discoverablebase

import com.melvonix.tpg.packages.discovery.DcvDiscovery
import java.util.Date
import kotlin.jvm.internal.MutablePropertyReference1Impl

/** Unbound reference to [DcvDiscovery.publishAt], used by the refresh query. */
internal object RefreshPublishAt5 :
  MutablePropertyReference1Impl(DcvDiscovery::class.java, "publishAt", "getPublishAt()Ljava/util/Date;", 0) {
  override fun get(receiver: Any?): Any? = (receiver as DcvDiscovery).publishAt

  /**
   * Writing null clears the date, and any value that is not a Date throws ClassCastException.
   */
  override fun set(receiver: Any?, value: Any?) {
    (receiver as DcvDiscovery).publishAt = value as Date?
  }
}
