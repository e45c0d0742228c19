/*
 * Carries the two arguments a pager screen of image files needs: an array of file ids and the id
 * of the current file. Values live in a raw HashMap keyed by argument name. fromBundle reads them
 * from a Bundle and rejects a missing or null value, and toBundle writes them back under the same
 * keys. Builder assembles or edits a set of values, and build copies that set into a new instance.
 * The key strings must match across every method, or a getter returns null.
 */
package com.melvonix.tpg.common.android;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import java.util.Arrays;
import java.util.HashMap;

public class ImageFilesPagerFragmentArgs implements NavArgs {
  /**
   * A key is present only once a value has been put, so toBundle and equals can tell an absent
   * argument apart from one holding null.
   */
  private final HashMap arguments = new HashMap();

  private ImageFilesPagerFragmentArgs() {
  }

  /**
   * Copies the map entries, so later Builder changes do not reach this instance; the array
   * reference itself is shared.
   */
  private ImageFilesPagerFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static ImageFilesPagerFragmentArgs fromBundle(Bundle bundle) {
    ImageFilesPagerFragmentArgs __result = new ImageFilesPagerFragmentArgs();
    // Sets this class's loader on the bundle before any value is read from it.
    bundle.setClassLoader(ImageFilesPagerFragmentArgs.class.getClassLoader());
    // Both arguments are required: a missing key and a key mapped to null each throw
    // IllegalArgumentException. imageFileIds is checked first, so a bundle lacking both reports
    // imageFileIds.
    if (bundle.containsKey("imageFileIds")) {
      String[] imageFileIds;
      imageFileIds = bundle.getStringArray("imageFileIds");
      if (imageFileIds == null) {
        throw new IllegalArgumentException("Argument \"imageFileIds\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("imageFileIds", imageFileIds);
    } else {
      throw new IllegalArgumentException("Required argument \"imageFileIds\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("currentFileId")) {
      String currentFileId;
      currentFileId = bundle.getString("currentFileId");
      if (currentFileId == null) {
        throw new IllegalArgumentException("Argument \"currentFileId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("currentFileId", currentFileId);
    } else {
      throw new IllegalArgumentException("Required argument \"currentFileId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String[] getImageFileIds() {
    // Every public way of creating an instance stores a non-null array under this key, so the
    // result is not null.
    return (String[]) arguments.get("imageFileIds");
  }

  @SuppressWarnings("unchecked")
  public String getCurrentFileId() {
    return (String) arguments.get("currentFileId");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    // Keys absent from the map are skipped rather than written as null, so the bundle holds
    // exactly the arguments that were set.
    Bundle __result = new Bundle();
    if (arguments.containsKey("imageFileIds")) {
      String[] imageFileIds = (String[]) arguments.get("imageFileIds");
      __result.putStringArray("imageFileIds", imageFileIds);
    }
    if (arguments.containsKey("currentFileId")) {
      String currentFileId = (String) arguments.get("currentFileId");
      __result.putString("currentFileId", currentFileId);
    }
    return __result;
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
    ImageFilesPagerFragmentArgs that = (ImageFilesPagerFragmentArgs) object;
    // An argument present on only one side makes the two objects unequal before any values are
    // compared.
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
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Arrays.hashCode hashes the array by content. For example, an empty array gives 1, so result
    // becomes 32; a current id of "a" (hash 97) then gives 32 * 31 + 97 = 1089.
    result = 31 * result + Arrays.hashCode(getImageFileIds());
    result = 31 * result + (getCurrentFileId() != null ? getCurrentFileId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ImageFilesPagerFragmentArgs{"
        + "imageFileIds=" + getImageFileIds()
        + ", currentFileId=" + getCurrentFileId()
        + "}";
  }

  /**
   * Mutable holder for creating a new args object or editing a copy of an existing one; each build
   * call snapshots the map as it is at that moment.
   */
  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(ImageFilesPagerFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(String[] imageFileIds, String currentFileId) {
      if (imageFileIds == null) {
        throw new IllegalArgumentException("Argument \"imageFileIds\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("imageFileIds", imageFileIds);
      if (currentFileId == null) {
        throw new IllegalArgumentException("Argument \"currentFileId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("currentFileId", currentFileId);
    }

    @SuppressWarnings("unchecked")
    public ImageFilesPagerFragmentArgs build() {
      ImageFilesPagerFragmentArgs result = new ImageFilesPagerFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    public Builder setImageFileIds(String[] imageFileIds) {
      if (imageFileIds == null) {
        throw new IllegalArgumentException("Argument \"imageFileIds\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("imageFileIds", imageFileIds);
      return this;
    }

    @SuppressWarnings("unchecked")
    public Builder setCurrentFileId(String currentFileId) {
      if (currentFileId == null) {
        throw new IllegalArgumentException("Argument \"currentFileId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("currentFileId", currentFileId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public String[] getImageFileIds() {
      return (String[]) arguments.get("imageFileIds");
    }

    @SuppressWarnings("unchecked")
    public String getCurrentFileId() {
      return (String) arguments.get("currentFileId");
    }
  }
}
