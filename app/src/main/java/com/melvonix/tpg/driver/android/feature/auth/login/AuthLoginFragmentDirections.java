/*
 * Builds the navigation actions available from the login screen. Two actions carry no arguments
 * and return plain directions, and one of them delegates to the shared global start action. The
 * other two go to the reset-request and verification screens, and each carries an
 * identityReference string. Those two action classes keep the value in a map keyed by name and
 * turn it into a Bundle in getArguments. They compare and hash by both the value and their fixed
 * action id.
 */
package com.melvonix.tpg.driver.android.feature.auth.login;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.NavAuthenticationDirections;
import com.melvonix.tpg.driver.android.R;

import java.util.HashMap;

public class AuthLoginFragmentDirections {
  private AuthLoginFragmentDirections() {
  }

  @NonNull
  public static ActionAuthLoginFragmentToIdentityRequestResetFragment actionAuthLoginFragmentToIdentityRequestResetFragment(
      String identityReference) {
    return new ActionAuthLoginFragmentToIdentityRequestResetFragment(identityReference);
  }

  @NonNull
  public static NavDirections actionAuthLoginFragmentToStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_authLoginFragment_to_startFragment);
  }

  @NonNull
  public static ActionAuthLoginFragmentToIdentityVerificationFragment actionAuthLoginFragmentToIdentityVerificationFragment(
      String identityReference) {
    return new ActionAuthLoginFragmentToIdentityVerificationFragment(identityReference);
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }

  /**
   * Directions to the reset-request screen. The action id is a constant, so only identityReference
   * differs between instances.
   */
  public static class ActionAuthLoginFragmentToIdentityRequestResetFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionAuthLoginFragmentToIdentityRequestResetFragment(
        String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAuthLoginFragmentToIdentityRequestResetFragment setIdentityReference(
        String identityReference) {
      // Overwrites the stored reference in place and returns this same object. Calls can chain,
      // and any code already holding the object sees the change.
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always puts this key, so the bundle always gets an identityReference
      // entry, even when its value is null.
      if (arguments.containsKey("identityReference")) {
        String identityReference = (String) arguments.get("identityReference");
        __result.putString("identityReference", identityReference);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public String getIdentityReference() {
      return (String) arguments.get("identityReference");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionAuthLoginFragmentToIdentityRequestResetFragment that = (ActionAuthLoginFragmentToIdentityRequestResetFragment) object;
      if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
        return false;
      }
      if (getIdentityReference() != null ? !getIdentityReference().equals(that.getIdentityReference()) : that.getIdentityReference() != null) {
        return false;
      }
      // Even with matching references, the action ids must also match; for this class the id never
      // changes.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Example: a null reference with action id x gives 31 * (31 * 1 + 0) + x = 961 + x.
      result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAuthLoginFragmentToIdentityRequestResetFragment(actionId=" + getActionId() + "){"
          + "identityReference=" + getIdentityReference()
          + "}";
    }

    @Override
    public int getActionId() {
      // NavDirections pairs this id with the bundle from getArguments when navigating.
      return R.id.action_authLoginFragment_to_identityRequestResetFragment;
    }
  }

  /**
   * Same shape as the reset-request action and differs only in class and action id. Because equals
   * checks getClass, an instance never equals a reset-request action, even when both hold the same
   * reference.
   */
  public static class ActionAuthLoginFragmentToIdentityVerificationFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionAuthLoginFragmentToIdentityVerificationFragment(
        String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAuthLoginFragmentToIdentityVerificationFragment setIdentityReference(
        String identityReference) {
      // Same in-place overwrite as in the reset-request action; returns this object for chaining.
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The key is set from construction on, so the entry is always written, null included.
      if (arguments.containsKey("identityReference")) {
        String identityReference = (String) arguments.get("identityReference");
        __result.putString("identityReference", identityReference);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public String getIdentityReference() {
      return (String) arguments.get("identityReference");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionAuthLoginFragmentToIdentityVerificationFragment that = (ActionAuthLoginFragmentToIdentityVerificationFragment) object;
      if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
        return false;
      }
      if (getIdentityReference() != null ? !getIdentityReference().equals(that.getIdentityReference()) : that.getIdentityReference() != null) {
        return false;
      }
      // The id is the verification action's constant, so this check only matters against instances
      // that share its class.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Same hash scheme as the reset-request action, but it folds in this class's action id.
      result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAuthLoginFragmentToIdentityVerificationFragment(actionId=" + getActionId() + "){"
          + "identityReference=" + getIdentityReference()
          + "}";
    }

    @Override
    public int getActionId() {
      // This id selects the route to the verification screen; the argument bundle comes from
      // getArguments.
      return R.id.action_authLoginFragment_to_identityVerificationFragment;
    }
  }
}
