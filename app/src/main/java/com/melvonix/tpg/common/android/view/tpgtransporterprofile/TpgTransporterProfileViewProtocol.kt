/*
 * Ties the generic view protocol to transporter profiles and adds no members of its own.
 */
package com.melvonix.tpg.common.android.view.tpgtransporterprofile

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.profiles.TpgTransporterProfile

interface TpgTransporterProfileViewProtocol: ViewProtocol<TpgTransporterProfile> {
}
