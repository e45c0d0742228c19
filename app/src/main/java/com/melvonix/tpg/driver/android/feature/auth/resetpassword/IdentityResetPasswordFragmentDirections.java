/*
 * Provides the actions out of the reset-password screen. The move to login is an argument-free
 * action id, and the start-screen jump is shared through the authentication directions.
 */
package com.melvonix.tpg.driver.android.feature.auth.resetpassword;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.NavAuthenticationDirections;
import com.melvonix.tpg.driver.android.R;

public class IdentityResetPasswordFragmentDirections {
  private IdentityResetPasswordFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionIdentityResetPasswordFragmentToAuthLoginFragment() {
    // No Bundle is attached; the login screen receives no arguments from this action.
    return new ActionOnlyNavDirections(R.id.action_identityResetPasswordFragment_to_authLoginFragment);
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
