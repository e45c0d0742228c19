/*
 * Supplies the actions out of the verification screen. Its own action to the start screen carries
 * only an action id, and the global start jump is reused from the shared authentication
 * directions.
 */
package com.melvonix.tpg.driver.android.feature.auth.verify;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.NavAuthenticationDirections;
import com.melvonix.tpg.driver.android.R;

public class IdentityVerificationFragmentDirections {
  private IdentityVerificationFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionIdentityVerificationFragmentToStartFragment() {
    // This action has its own id, separate from the global start action below, though both lead to
    // the start screen.
    return new ActionOnlyNavDirections(R.id.action_identityVerificationFragment_to_startFragment);
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
