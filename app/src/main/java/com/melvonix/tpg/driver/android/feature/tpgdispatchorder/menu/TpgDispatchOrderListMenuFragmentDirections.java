/*
 * Builds the navigation directions that lead out of the dispatch order list menu screen. The first
 * action goes to the driver profile screen and carries no arguments. The second action goes to the
 * dispatch order detail screen and carries one required order id string. Callers get a
 * NavDirections from the static factory methods, and it exposes an action id and an argument
 * Bundle.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.menu;

import android.os.Bundle;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.R;

import java.util.HashMap;

public class TpgDispatchOrderListMenuFragmentDirections {
  /**
   * The class holds only static factory methods, and the private constructor stops it being
   * instantiated.
   */
  private TpgDispatchOrderListMenuFragmentDirections() {
  }

  /**
   * This action carries no arguments, so ActionOnlyNavDirections returns just the action id and an
   * empty Bundle.
   */
  public static NavDirections actionTpgDispatchOrderListMenuFragmentToTpgDriverProfileMenuFragment(
      ) {
    return new ActionOnlyNavDirections(R.id.action_tpgDispatchOrderListMenuFragment_to_tpgDriverProfileMenuFragment);
  }

  public static TpgDispatchOrderListMenuFragmentDirections.ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment actionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment(
      String tpgDispatchOrderId) {
    return new TpgDispatchOrderListMenuFragmentDirections.ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment(tpgDispatchOrderId);
  }

  public static class ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment implements NavDirections {
    /**
     * The map's only key is "tpgDispatchOrderId". The key is present from construction on, because
     * the constructor and the setter both reject null.
     */
    private final HashMap arguments = new HashMap();

    private ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment(
        String tpgDispatchOrderId) {
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
    }

    /**
     * A null id throws before the map is touched, so the previous id is kept. Returning this lets
     * calls be chained.
     */
    public TpgDispatchOrderListMenuFragmentDirections.ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment setTpgDispatchOrderId(
        String tpgDispatchOrderId) {
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
      // A new Bundle is built on each call, so changing a returned Bundle doesn't alter this
      // object's map.
      Bundle __result = new Bundle();
      if (arguments.containsKey("tpgDispatchOrderId")) {
        String tpgDispatchOrderId = (String) arguments.get("tpgDispatchOrderId");
        __result.putString("tpgDispatchOrderId", tpgDispatchOrderId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_tpgDispatchOrderListMenuFragment_to_tpgDispatchOrderDetailFragment;
    }

    @SuppressWarnings("unchecked")
    public String getTpgDispatchOrderId() {
      return (String) arguments.get("tpgDispatchOrderId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      TpgDispatchOrderListMenuFragmentDirections.ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment that = (TpgDispatchOrderListMenuFragmentDirections.ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment) object;
      // Key presence is compared before the values, and then the values are compared null-safely.
      if (arguments.containsKey("tpgDispatchOrderId") != that.arguments.containsKey("tpgDispatchOrderId")) {
        return false;
      }
      if (getTpgDispatchOrderId() != null ? !getTpgDispatchOrderId().equals(that.getTpgDispatchOrderId()) : that.getTpgDispatchOrderId() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For example, an id "A" has a hash of 65, so result becomes 31*1+65 = 96, and the next line
      // gives 2976 + actionId.
      result = 31 * result + (getTpgDispatchOrderId() != null ? getTpgDispatchOrderId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // With id "A" this gives "...(actionId=<resource id>){tpgDispatchOrderId=A}".
      return "ActionTpgDispatchOrderListMenuFragmentToTpgDispatchOrderDetailFragment(actionId=" + getActionId() + "){"
          + "tpgDispatchOrderId=" + getTpgDispatchOrderId()
          + "}";
    }
  }
}
