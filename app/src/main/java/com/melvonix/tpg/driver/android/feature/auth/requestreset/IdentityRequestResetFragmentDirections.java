/*
 * Builds the navigation requests that leave the reset-request screen. The move to the
 * reset-password screen carries a required identityReference string. The factory wraps that string
 * in a NavDirections object, which turns it into a Bundle when the navigation library asks for
 * arguments. It uses the same key that IdentityResetPasswordFragmentArgs.fromBundle reads back, so
 * changing the key on one side breaks the other. The jump to the start screen takes no arguments
 * and is delegated to the shared authentication directions.
 */
package com.melvonix.tpg.driver.android.feature.auth.requestreset;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.NavAuthenticationDirections;
import com.melvonix.tpg.driver.android.R;

import java.util.HashMap;

public class IdentityRequestResetFragmentDirections {
  private IdentityRequestResetFragmentDirections() {
  }

  @NonNull
  public static ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment actionIdentityRequestResetFragmentToIdentityResetPasswordFragment(
      @NonNull String identityReference) {
    return new ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment(identityReference);
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }

  /**
   * Pairs a fixed action id with its one argument. The setter changes this same object and returns
   * it for chaining; it does not build a copy.
   */
  public static class ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment(
        @NonNull String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment setIdentityReference(
        @NonNull String identityReference) {
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // Each call builds a new Bundle, so a caller that edits the result does not change the
      // stored value.
      Bundle __result = new Bundle();
      if (arguments.containsKey("identityReference")) {
        String identityReference = (String) arguments.get("identityReference");
        __result.putString("identityReference", identityReference);
      }
      return __result;
    }

    @NonNull
    public String getIdentityReference() {
      return (String) arguments.get("identityReference");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment that = (ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment) object;
      // A null value and an absent key count as different states here.
      if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
        return false;
      }
      if (getIdentityReference() != null ? !getIdentityReference().equals(that.getIdentityReference()) : that.getIdentityReference() != null) {
        return false;
      }
      // The action id is compared as well, so equal arguments are enough only when the action also
      // matches. Within this class the id is a constant and is the same for every instance.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
      // The action id is mixed in after the argument. For a null reference the result is 31*31 +
      // id, that is 961 + id.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment(actionId=" + getActionId() + "){"
          + "identityReference=" + getIdentityReference()
          + "}";
    }

    @Override
    public int getActionId() {
      // The destination action to the reset-password screen. equals, hashCode and toString all
      // read the id through this method.
      return R.id.action_identityRequestResetFragment_to_identityResetPasswordFragment;
    }
  }
}
