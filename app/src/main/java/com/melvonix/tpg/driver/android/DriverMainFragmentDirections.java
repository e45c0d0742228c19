/*
 * Supplies the navigation actions that leave the driver main screen: two go to fixed destinations
 * and one is the global start action shared with the authentication graph. Each returns directions
 * that carry an action id and no arguments.
 */
package com.melvonix.tpg.driver.android;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class DriverMainFragmentDirections {
  private DriverMainFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionDriverMainFragmentToStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_driverMainFragment_to_startFragment);
  }

  @NonNull
  public static NavDirections actionDriverMainFragmentToAuthMenuFragment() {
    return new ActionOnlyNavDirections(R.id.action_driverMainFragment_to_authMenuFragment);
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    // Delegates so that this screen and the authentication screens use one global action id.
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
