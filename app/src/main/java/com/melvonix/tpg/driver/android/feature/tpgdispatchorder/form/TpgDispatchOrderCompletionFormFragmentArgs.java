/*
 * Carries the dispatch order id into the completion form screen as its one required string
 * argument, stored in a map keyed by argument name. fromBundle rejects a Bundle that lacks the key
 * or holds null under it. toBundle writes the id back under that same key, which is also the key
 * the detail screen's action uses. The nested Builder creates an instance from an id or copies an
 * existing one, and equals and hashCode depend only on the id.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.form;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class TpgDispatchOrderCompletionFormFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private TpgDispatchOrderCompletionFormFragmentArgs() {
  }

  private TpgDispatchOrderCompletionFormFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TpgDispatchOrderCompletionFormFragmentArgs fromBundle(@NonNull Bundle bundle) {
    TpgDispatchOrderCompletionFormFragmentArgs __result = new TpgDispatchOrderCompletionFormFragmentArgs();
    // Setting the class loader before the first key lookup lets the Bundle unparcel its contents
    // with this app's classes.
    bundle.setClassLoader(TpgDispatchOrderCompletionFormFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("tpgDispatchOrderId")) {
      String tpgDispatchOrderId;
      tpgDispatchOrderId = bundle.getString("tpgDispatchOrderId");
      // A present key holding null fails the same way as a missing key, so no instance returned
      // from here has a null id.
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
    } else {
      // This argument has no default value, so navigating here without an id fails inside
      // fromBundle rather than later in the screen.
      throw new IllegalArgumentException("Required argument \"tpgDispatchOrderId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getTpgDispatchOrderId() {
    return (String) arguments.get("tpgDispatchOrderId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __outBundle = new Bundle();
    // Returns a new Bundle; for instances from fromBundle or the Builder the key is always
    // present, so the Bundle always holds the id.
    if (arguments.containsKey("tpgDispatchOrderId")) {
      String tpgDispatchOrderId = (String) arguments.get("tpgDispatchOrderId");
      __outBundle.putString("tpgDispatchOrderId", tpgDispatchOrderId);
    }
    return __outBundle;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    TpgDispatchOrderCompletionFormFragmentArgs that = (TpgDispatchOrderCompletionFormFragmentArgs) object;
    // Comparing key presence before values separates an instance without the key from one that
    // holds it.
    if (arguments.containsKey("tpgDispatchOrderId") != that.arguments.containsKey("tpgDispatchOrderId")) {
      return false;
    }
    if (getTpgDispatchOrderId() != null ? !getTpgDispatchOrderId().equals(that.getTpgDispatchOrderId()) : that.getTpgDispatchOrderId() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For the id "7" this gives 31 * 1 + 55 = 86, since "7".hashCode() is 55.
    result = 31 * result + (getTpgDispatchOrderId() != null ? getTpgDispatchOrderId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "TpgDispatchOrderCompletionFormFragmentArgs{"
        + "tpgDispatchOrderId=" + getTpgDispatchOrderId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Starts from a copy of the original's entries, so setter calls here leave the original
     * unchanged.
     */
    public Builder(TpgDispatchOrderCompletionFormFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String tpgDispatchOrderId) {
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
    }

    @NonNull
    public TpgDispatchOrderCompletionFormFragmentArgs build() {
      // The built instance copies the builder's map, so reusing the builder afterwards does not
      // affect it.
      TpgDispatchOrderCompletionFormFragmentArgs result = new TpgDispatchOrderCompletionFormFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setTpgDispatchOrderId(@NonNull String tpgDispatchOrderId) {
      // Null is rejected here too, so every instance that build produces keeps a non-null id.
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getTpgDispatchOrderId() {
      return (String) arguments.get("tpgDispatchOrderId");
    }
  }
}
