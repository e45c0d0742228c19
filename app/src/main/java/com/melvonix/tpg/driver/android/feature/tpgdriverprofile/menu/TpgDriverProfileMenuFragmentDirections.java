/*
 * Provides the single navigation action from the driver profile menu screen to the password update
 * screen. It passes no arguments, so ActionOnlyNavDirections carrying only the action id is
 * enough.
 */
package com.melvonix.tpg.driver.android.feature.tpgdriverprofile.menu;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.R;

public class TpgDriverProfileMenuFragmentDirections {
  private TpgDriverProfileMenuFragmentDirections() {
  }

  public static NavDirections actionTpgDriverProfileMenuFragmentToDriverIdentityUpdatePasswordFragment(
      ) {
    return new ActionOnlyNavDirections(R.id.action_tpgDriverProfileMenuFragment_to_driverIdentityUpdatePasswordFragment);
  }
}
