/*
 * Holds the reset-password screen's one required string argument, identityReference, and moves it
 * between a navigation Bundle and a typed object. fromBundle checks that the key exists and throws
 * if it does not. toBundle writes the stored value back under the same key, which matches the key
 * the reset-request screen's action puts into its Bundle. A private map keyed by argument name
 * holds the value. Builder copies that map from an existing instance, lets it be changed, and
 * copies it into a fresh instance on build, so the original instance is never changed.
 */
package com.melvonix.tpg.driver.android.feature.auth.resetpassword;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class IdentityResetPasswordFragmentArgs implements NavArgs {
  /**
   * Presence of the key, not only a non-null value, decides what toBundle writes and how equals
   * compares.
   */
  private final HashMap arguments = new HashMap();

  private IdentityResetPasswordFragmentArgs() {
  }

  private IdentityResetPasswordFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  public static IdentityResetPasswordFragmentArgs fromBundle(@NonNull Bundle bundle) {
    IdentityResetPasswordFragmentArgs __result = new IdentityResetPasswordFragmentArgs();
    // Set before reading so any parcelled contents resolve with this app's class loader.
    bundle.setClassLoader(IdentityResetPasswordFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("identityReference")) {
      String identityReference;
      identityReference = bundle.getString("identityReference");
      __result.arguments.put("identityReference", identityReference);
    } else {
      // Thrown only when the key is absent. A present key holding null is accepted and stored as
      // null.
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
    // The key is written only if the map holds it, so toBundle on an instance with no entry gives
    // an empty Bundle.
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
    IdentityResetPasswordFragmentArgs that = (IdentityResetPasswordFragmentArgs) object;
    // Instances where only one holds the key are unequal, even if the other's value is null.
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
    // One field, so the hash is 31 + h, where h is the string's hash, or 0 for null.
    result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "IdentityResetPasswordFragmentArgs{" +
        "identityReference=" + getIdentityReference() +
        "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(@NonNull IdentityResetPasswordFragmentArgs original) {
      // The map is copied rather than shared, so changes made through this builder stay out of the
      // source instance.
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public IdentityResetPasswordFragmentArgs build() {
      // The map is copied again here, so reusing the builder afterwards leaves earlier results
      // intact.
      IdentityResetPasswordFragmentArgs result = new IdentityResetPasswordFragmentArgs(arguments);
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
