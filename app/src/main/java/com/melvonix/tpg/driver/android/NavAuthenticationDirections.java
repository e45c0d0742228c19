/*
 * Provides the global action to the start screen as argument-free directions; other screens'
 * direction classes delegate to it.
 */
package com.melvonix.tpg.driver.android;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class NavAuthenticationDirections {
  private NavAuthenticationDirections() {
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_global_startFragment);
  }
}
