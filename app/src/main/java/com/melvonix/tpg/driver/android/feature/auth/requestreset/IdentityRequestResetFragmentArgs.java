/*
 * Converts the reset-request screen's single required string argument, identityReference, between
 * a navigation Bundle and a typed object. fromBundle reads it and fails if the key is absent, and
 * toBundle writes it back under the same key, so the two round-trip. The value sits in a private
 * map keyed by argument name. Builder copies that map in from an existing instance and out into a
 * new one, so a changed copy never alters the original. equals and hashCode look only at this one
 * value.
 */
package com.melvonix.tpg.driver.android.feature.auth.requestreset;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class IdentityRequestResetFragmentArgs implements NavArgs {
  /**
   * Keyed by argument name. toBundle and equals both test whether the key is present, not just
   * whether its value is non-null.
   */
  private final HashMap arguments = new HashMap();

  private IdentityRequestResetFragmentArgs() {
  }

  private IdentityRequestResetFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  public static IdentityRequestResetFragmentArgs fromBundle(@NonNull Bundle bundle) {
    IdentityRequestResetFragmentArgs __result = new IdentityRequestResetFragmentArgs();
    // The loader is set before any read so the Bundle can unparcel its contents with this app's
    // classes.
    bundle.setClassLoader(IdentityRequestResetFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("identityReference")) {
      String identityReference;
      identityReference = bundle.getString("identityReference");
      __result.arguments.put("identityReference", identityReference);
    } else {
      // Only a missing key is rejected. A key that is present with a null value is stored as null
      // and accepted.
      throw new IllegalArgumentException("Required argument \"identityReference\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  public String getIdentityReference() {
    return (String) arguments.get("identityReference");
  }

  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("identityReference")) {
      String identityReference = (String) arguments.get("identityReference");
      __result.putString("identityReference", identityReference);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    IdentityRequestResetFragmentArgs that = (IdentityRequestResetFragmentArgs) object;
    // Key presence is compared first, so an instance holding a null value is not equal to one with
    // no entry at all.
    if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
      return false;
    }
    if (getIdentityReference() != null ? !getIdentityReference().equals(that.getIdentityReference()) : that.getIdentityReference() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // The hash starts at 1 and folds in the value as 31*1 + h, so a null reference hashes to 31.
    result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "IdentityRequestResetFragmentArgs{" +
        "identityReference=" + getIdentityReference() +
        "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(@NonNull IdentityRequestResetFragmentArgs original) {
      // Copies the map, so setter calls on this builder leave the original args instance
      // unchanged.
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public IdentityRequestResetFragmentArgs build() {
      // The new instance copies this builder's map, so later setter calls do not reach instances
      // that are already built.
      IdentityRequestResetFragmentArgs result = new IdentityRequestResetFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setIdentityReference(@NonNull String identityReference) {
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @NonNull
    public String getIdentityReference() {
      return (String) arguments.get("identityReference");
    }
  }
}
