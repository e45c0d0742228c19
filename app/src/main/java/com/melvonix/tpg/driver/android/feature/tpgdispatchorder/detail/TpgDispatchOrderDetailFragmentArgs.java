/*
 * Holds the one required string argument of the dispatch order detail screen, the dispatch order
 * id, in an untyped map keyed by argument name. fromBundle reads the id from an incoming Bundle
 * and validates it, and toBundle writes it back under the same key. The nested Builder creates a
 * new instance from an id or copies an existing one. Equality and hashing depend only on the id
 * string.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class TpgDispatchOrderDetailFragmentArgs implements NavArgs {
  /**
   * The key string used here must match the one in fromBundle, toBundle and the getters, or the
   * value is silently lost.
   */
  private final HashMap arguments = new HashMap();

  private TpgDispatchOrderDetailFragmentArgs() {
  }

  private TpgDispatchOrderDetailFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TpgDispatchOrderDetailFragmentArgs fromBundle(@NonNull Bundle bundle) {
    TpgDispatchOrderDetailFragmentArgs __result = new TpgDispatchOrderDetailFragmentArgs();
    // The class loader is set before any key lookup so the Bundle can unparcel its contents with
    // this app's classes.
    bundle.setClassLoader(TpgDispatchOrderDetailFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("tpgDispatchOrderId")) {
      String tpgDispatchOrderId;
      tpgDispatchOrderId = bundle.getString("tpgDispatchOrderId");
      // A key that is present but holds null is rejected just like a missing key, so fromBundle
      // never returns an instance with a null id.
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
    } else {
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
    // This guard only matters for an empty map, because instances from fromBundle or the Builder
    // always contain the key.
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
    TpgDispatchOrderDetailFragmentArgs that = (TpgDispatchOrderDetailFragmentArgs) object;
    // Key presence is compared before the values, so an instance without the key differs from one
    // that holds it.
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
    // Example: for the id "A" the hash is 31 * 1 + "A".hashCode(), which is 31 + 65 = 96.
    result = 31 * result + (getTpgDispatchOrderId() != null ? getTpgDispatchOrderId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "TpgDispatchOrderDetailFragmentArgs{"
        + "tpgDispatchOrderId=" + getTpgDispatchOrderId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's map entries, so later setter calls on this builder leave the original
     * unchanged.
     */
    public Builder(TpgDispatchOrderDetailFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String tpgDispatchOrderId) {
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
    }

    @NonNull
    public TpgDispatchOrderDetailFragmentArgs build() {
      // The new instance copies the builder's map, so further setter calls on the builder don't
      // alter instances already built.
      TpgDispatchOrderDetailFragmentArgs result = new TpgDispatchOrderDetailFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setTpgDispatchOrderId(@NonNull String tpgDispatchOrderId) {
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
