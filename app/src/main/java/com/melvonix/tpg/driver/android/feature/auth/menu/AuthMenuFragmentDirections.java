/*
 * Provides the navigation actions out of the auth menu screen. The move to login is a plain action
 * id with no arguments, and the start-screen jump comes from the shared authentication directions.
 */
package com.melvonix.tpg.driver.android.feature.auth.menu;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.NavAuthenticationDirections;
import com.melvonix.tpg.driver.android.R;

public class AuthMenuFragmentDirections {
  private AuthMenuFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionAuthMenuFragmentToAuthLoginFragment() {
    return new ActionOnlyNavDirections(R.id.action_authMenuFragment_to_authLoginFragment);
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    // Delegates so this screen keeps no start-screen action id of its own.
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
