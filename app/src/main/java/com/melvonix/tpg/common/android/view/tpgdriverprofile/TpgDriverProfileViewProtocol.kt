/*
 * Specializes ViewProtocol to TpgDriverProfile, which TpgDriverProfileView implements through
 * configure.
 */
package com.melvonix.tpg.common.android.view.tpgdriverprofile

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.profiles.TpgDriverProfile

interface TpgDriverProfileViewProtocol : ViewProtocol<TpgDriverProfile>
