/*
 * View binding for the layout_telematics_background_location_settings layout, holding its root
 * LinearLayout and four radio buttons. inflate creates the tree without attaching it, optionally
 * adds it to a parent, and passes it to bind. bind looks up buttons b1 to b4 in that order and
 * throws a NullPointerException with the resource name of the first one it cannot find, so a
 * binding is built only when all four exist. The root is kept twice, as rootView and as
 * backgroundLocationPermissionsGroup.
 */
package com.pelnorix.android.tracking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnorix.android.tracking.R;

public final class LayoutTelematicsBackgroundLocationSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the root view itself, cast in bind. It is never looked up by id, so it can never be
   * reported missing.
   */
  @NonNull
  public final LinearLayout backgroundLocationPermissionsGroup;

  /**
   * Each of the four buttons is resolved by its own id, and none is optional, so removing one from
   * the layout makes bind throw.
   */
  @NonNull
  public final RadioButton layoutTelematicsLocationSettingsB1;

  @NonNull
  public final RadioButton layoutTelematicsLocationSettingsB2;

  @NonNull
  public final RadioButton layoutTelematicsLocationSettingsB3;

  @NonNull
  public final RadioButton layoutTelematicsLocationSettingsB4;

  private LayoutTelematicsBackgroundLocationSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout backgroundLocationPermissionsGroup,
      @NonNull RadioButton layoutTelematicsLocationSettingsB1,
      @NonNull RadioButton layoutTelematicsLocationSettingsB2,
      @NonNull RadioButton layoutTelematicsLocationSettingsB3,
      @NonNull RadioButton layoutTelematicsLocationSettingsB4) {
    this.rootView = rootView;
    this.backgroundLocationPermissionsGroup = backgroundLocationPermissionsGroup;
    this.layoutTelematicsLocationSettingsB1 = layoutTelematicsLocationSettingsB1;
    this.layoutTelematicsLocationSettingsB2 = layoutTelematicsLocationSettingsB2;
    this.layoutTelematicsLocationSettingsB3 = layoutTelematicsLocationSettingsB3;
    this.layoutTelematicsLocationSettingsB4 = layoutTelematicsLocationSettingsB4;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTelematicsBackgroundLocationSettingsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTelematicsBackgroundLocationSettingsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the returned view is the layout's root and not the
    // parent. With attachToParent true, a null parent throws at addView.
    View root = inflater.inflate(R.layout.layout_telematics_background_location_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTelematicsBackgroundLocationSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child that is missing.
    int id;
    missingId: {
      // Because the root is cast first, a root that is not a LinearLayout fails with
      // ClassCastException before any child lookup.
      LinearLayout backgroundLocationPermissionsGroup = (LinearLayout) rootView;

      id = R.id.layout_telematics_location_settings_b1;
      RadioButton layoutTelematicsLocationSettingsB1 = ViewBindings.findChildViewById(rootView, id);
      if (layoutTelematicsLocationSettingsB1 == null) {
        break missingId;
      }

      id = R.id.layout_telematics_location_settings_b2;
      RadioButton layoutTelematicsLocationSettingsB2 = ViewBindings.findChildViewById(rootView, id);
      if (layoutTelematicsLocationSettingsB2 == null) {
        break missingId;
      }

      id = R.id.layout_telematics_location_settings_b3;
      RadioButton layoutTelematicsLocationSettingsB3 = ViewBindings.findChildViewById(rootView, id);
      if (layoutTelematicsLocationSettingsB3 == null) {
        break missingId;
      }

      id = R.id.layout_telematics_location_settings_b4;
      RadioButton layoutTelematicsLocationSettingsB4 = ViewBindings.findChildViewById(rootView, id);
      if (layoutTelematicsLocationSettingsB4 == null) {
        break missingId;
      }

      return new LayoutTelematicsBackgroundLocationSettingsBinding((LinearLayout) rootView,
          backgroundLocationPermissionsGroup, layoutTelematicsLocationSettingsB1,
          layoutTelematicsLocationSettingsB2, layoutTelematicsLocationSettingsB3,
          layoutTelematicsLocationSettingsB4);
    }
    // Reached only through a break, with id set to the button that was not found. For example, a
    // missing b3 produces a message naming layout_telematics_location_settings_b3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
