/*
 * Supplies the navigation actions that leave the start screen. Two of them carry no arguments and
 * are identified only by action resource ids. The third is a global action back to the start
 * screen, taken from the authentication graph.
 */
package com.melvonix.tpg.driver.android.feature.start;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.NavAuthenticationDirections;
import com.melvonix.tpg.driver.android.R;

public class StartFragmentDirections {
  private StartFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionStartFragmentToAuthMenuFragment() {
    return new ActionOnlyNavDirections(R.id.action_startFragment_to_authMenuFragment);
  }

  @NonNull
  public static NavDirections actionStartFragmentToDriverMainFragment() {
    return new ActionOnlyNavDirections(R.id.action_startFragment_to_driverMainFragment);
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    // Reuses the authentication graph's global action rather than declaring a separate action id
    // here.
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
