/*
 * Marks the view contract for displaying a single TpgCustomerProfile.
 */
package com.melvonix.tpg.common.android.view.tpgcustomerprofile

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.profiles.TpgCustomerProfile

interface TpgCustomerProfileViewProtocol : ViewProtocol<TpgCustomerProfile>
