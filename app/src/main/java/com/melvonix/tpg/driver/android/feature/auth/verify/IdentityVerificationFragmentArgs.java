/*
 * Moves the verification screen's single required string argument, identityReference, between a
 * navigation Bundle and a typed object. fromBundle rejects a Bundle that lacks the key. toBundle
 * writes whatever the instance holds back under the same key, so reading and writing round-trip.
 * The value is kept in a private map keyed by argument name. Builder starts from either an
 * existing instance or a bare string, and on build hands a copy of its map to a new instance.
 * Equality and hashing depend only on that one value.
 */
package com.melvonix.tpg.driver.android.feature.auth.verify;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class IdentityVerificationFragmentArgs implements NavArgs {
  /**
   * Keyed by argument name. Whether the key is present matters separately from its value in
   * toBundle and equals.
   */
  private final HashMap arguments = new HashMap();

  private IdentityVerificationFragmentArgs() {
  }

  private IdentityVerificationFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  public static IdentityVerificationFragmentArgs fromBundle(@NonNull Bundle bundle) {
    IdentityVerificationFragmentArgs __result = new IdentityVerificationFragmentArgs();
    // The class loader is applied before the read so parcelled contents can be resolved with this
    // app's classes.
    bundle.setClassLoader(IdentityVerificationFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("identityReference")) {
      String identityReference;
      identityReference = bundle.getString("identityReference");
      __result.arguments.put("identityReference", identityReference);
    } else {
      // Fails only for a missing key. A present key whose value is null passes and is kept as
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
    // The key is written only when it is present, so an instance without the entry produces an
    // empty Bundle.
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
    IdentityVerificationFragmentArgs that = (IdentityVerificationFragmentArgs) object;
    // Checks key presence before values, so an entry holding null and no entry at all are not
    // equal.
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
    // A single field, so for a null reference the result is 31*1 + 0 = 31.
    result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "IdentityVerificationFragmentArgs{" +
        "identityReference=" + getIdentityReference() +
        "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(@NonNull IdentityVerificationFragmentArgs original) {
      // Copying the map keeps builder edits out of the source args object.
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public IdentityVerificationFragmentArgs build() {
      // The instance receives its own copy of the map, so the builder can be changed and built
      // again without affecting this result.
      IdentityVerificationFragmentArgs result = new IdentityVerificationFragmentArgs(arguments);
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
