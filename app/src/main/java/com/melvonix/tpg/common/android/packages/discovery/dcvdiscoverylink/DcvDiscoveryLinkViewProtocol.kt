/*
 * Declares the view contract for configuring a view from a discovery link.
 */
package com.melvonix.tpg.common.android.packages.discovery.dcvdiscoverylink

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.packages.discovery.DcvDiscoveryLink

interface DcvDiscoveryLinkViewProtocol: ViewProtocol<DcvDiscoveryLink>
