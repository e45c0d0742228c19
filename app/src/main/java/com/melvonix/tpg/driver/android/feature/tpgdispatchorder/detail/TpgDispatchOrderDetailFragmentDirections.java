/*
 * Builds the two outgoing navigation actions from the dispatch order detail screen. Each action is
 * a NavDirections that pairs a fixed action resource id with an argument Bundle. One action
 * carries the dispatch order id to the completion form, and the other carries an array of image
 * file ids plus a current file id to the image pager. Arguments are checked for null in the
 * constructors and setters and kept in a per-action map, which becomes a fresh Bundle each time
 * getArguments is called. Equality and hashing take the action id into account as well as the
 * arguments.
 */
package com.melvonix.tpg.driver.android.feature.tpgdispatchorder.detail;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.melvonix.tpg.driver.android.R;

import java.util.Arrays;
import java.util.HashMap;

public class TpgDispatchOrderDetailFragmentDirections {
  private TpgDispatchOrderDetailFragmentDirections() {
  }

  @NonNull
  public static ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment actionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment(
      @NonNull String tpgDispatchOrderId) {
    // Factory for the completion-form action; a null id makes the constructor throw
    // IllegalArgumentException.
    return new ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment(tpgDispatchOrderId);
  }

  @NonNull
  public static ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment actionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment(
      @NonNull String[] imageFileIds, @NonNull String currentFileId) {
    // Factory for the image pager action. Both arguments are required, and a null array or null
    // current id throws IllegalArgumentException.
    return new ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment(imageFileIds, currentFileId);
  }

  /**
   * Navigation action to the completion form. It puts the id under the key "tpgDispatchOrderId",
   * the same key the form's argument class requires in fromBundle.
   */
  public static class ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment(
        @NonNull String tpgDispatchOrderId) {
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
    }

    /**
     * Replaces the id and returns this same object so calls can be chained; like the constructor,
     * it rejects null.
     */
    @NonNull
    public ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment setTpgDispatchOrderId(
        @NonNull String tpgDispatchOrderId) {
      if (tpgDispatchOrderId == null) {
        throw new IllegalArgumentException("Argument \"tpgDispatchOrderId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tpgDispatchOrderId", tpgDispatchOrderId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // A new Bundle is built on every call, so changing the returned Bundle does not change this
      // action's stored arguments.
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("tpgDispatchOrderId")) {
        String tpgDispatchOrderId = (String) arguments.get("tpgDispatchOrderId");
        __outBundle.putString("tpgDispatchOrderId", tpgDispatchOrderId);
      }
      return __outBundle;
    }

    @SuppressWarnings("unchecked")
    @NonNull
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
      ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment that = (ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment) object;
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
      result = 31 * result + (getTpgDispatchOrderId() != null ? getTpgDispatchOrderId().hashCode() : 0);
      // Example: for the id "A" the result is 31 * (31 + 65) + actionId, which is 2976 + actionId;
      // int overflow wraps silently.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionTpgDispatchOrderDetailFragmentToTpgDispatchOrderCompletionFormFragment(actionId=" + getActionId() + "){"
          + "tpgDispatchOrderId=" + getTpgDispatchOrderId()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_tpgDispatchOrderDetailFragment_to_tpgDispatchOrderCompletionFormFragment;
    }
  }

  /**
   * Navigation action to the image pager, carrying a list of image file ids and a single current
   * file id under separate keys.
   */
  public static class ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment(
        @NonNull String[] imageFileIds, @NonNull String currentFileId) {
      // Each argument is checked right before it is stored. A null currentFileId therefore throws
      // after imageFileIds is already in the map, but the object is never returned because the
      // constructor throws.
      if (imageFileIds == null) {
        throw new IllegalArgumentException("Argument \"imageFileIds\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("imageFileIds", imageFileIds);
      if (currentFileId == null) {
        throw new IllegalArgumentException("Argument \"currentFileId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("currentFileId", currentFileId);
    }

    @NonNull
    public ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment setImageFileIds(
        @NonNull String[] imageFileIds) {
      if (imageFileIds == null) {
        throw new IllegalArgumentException("Argument \"imageFileIds\" is marked as non-null but was passed a null value.");
      }
      // The map keeps the caller's array reference rather than a copy, so later changes to that
      // array show up in getImageFileIds and in any Bundle built afterwards.
      this.arguments.put("imageFileIds", imageFileIds);
      return this;
    }

    @NonNull
    public ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment setCurrentFileId(
        @NonNull String currentFileId) {
      if (currentFileId == null) {
        throw new IllegalArgumentException("Argument \"currentFileId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("currentFileId", currentFileId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      // The two keys are written independently: the array goes in with putStringArray and the
      // current id with putString, so the reading side must use the matching typed getters.
      if (arguments.containsKey("imageFileIds")) {
        String[] imageFileIds = (String[]) arguments.get("imageFileIds");
        __outBundle.putStringArray("imageFileIds", imageFileIds);
      }
      if (arguments.containsKey("currentFileId")) {
        String currentFileId = (String) arguments.get("currentFileId");
        __outBundle.putString("currentFileId", currentFileId);
      }
      return __outBundle;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String[] getImageFileIds() {
      return (String[]) arguments.get("imageFileIds");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getCurrentFileId() {
      return (String) arguments.get("currentFileId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment that = (ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment) object;
      if (arguments.containsKey("imageFileIds") != that.arguments.containsKey("imageFileIds")) {
        return false;
      }
      if (getImageFileIds() != null ? !getImageFileIds().equals(that.getImageFileIds()) : that.getImageFileIds() != null) {
        return false;
      }
      if (arguments.containsKey("currentFileId") != that.arguments.containsKey("currentFileId")) {
        return false;
      }
      if (getCurrentFileId() != null ? !getCurrentFileId().equals(that.getCurrentFileId()) : that.getCurrentFileId() != null) {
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
      // Arrays.hashCode hashes the array's element contents and returns 0 for a null array, so no
      // explicit null check is needed here, unlike for the string below.
      result = 31 * result + Arrays.hashCode(getImageFileIds());
      result = 31 * result + (getCurrentFileId() != null ? getCurrentFileId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionTpgDispatchOrderDetailFragmentToDriverImageFilesPagerFragment(actionId=" + getActionId() + "){"
          + "imageFileIds=" + getImageFileIds()
          + ", currentFileId=" + getCurrentFileId()
          + "}";
    }

    @Override
    public int getActionId() {
      // Resource id of the pager action in the navigation graph; it is the same for every instance
      // of this class.
      return R.id.action_tpgDispatchOrderDetailFragment_to_driverImageFilesPagerFragment;
    }
  }
}
