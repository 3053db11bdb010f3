/*
 * View binding for the layout_telematics_dialog layout: it resolves a background container, eight
 * buttons, a title and a description by id, and keeps them with the root in final fields. inflate
 * creates the tree unattached, optionally adds it to a parent, and passes it to bind. bind checks
 * each id in turn and throws a NullPointerException naming the first child it cannot find, so
 * callers get either a full binding or an exception. The root must be a LinearLayout and is stored
 * twice, as rootView and as telematicsDialogItem.
 */
package com.pelnorix.android.tracking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnorix.android.tracking.R;

public final class LayoutTelematicsDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by id below the root, unlike telematicsDialogItem, so it must be a LinearLayout nested
   * inside the layout.
   */
  @NonNull
  public final LinearLayout telematicsDialogBg;

  /**
   * Each of the eight button fields is required; bind throws if any of them is absent from the
   * inflated layout.
   */
  @NonNull
  public final Button telematicsDialogButtonActivityRecognition;

  @NonNull
  public final Button telematicsDialogButtonBackgroundLocation;

  @NonNull
  public final Button telematicsDialogButtonBattery;

  @NonNull
  public final Button telematicsDialogButtonBluetooth;

  @NonNull
  public final Button telematicsDialogButtonGPS;

  @NonNull
  public final Button telematicsDialogButtonLocation;

  @NonNull
  public final Button telematicsDialogButtonNotificationChannel;

  @NonNull
  public final Button telematicsDialogButtonNotifications;

  @NonNull
  public final TextView telematicsDialogDescription;

  /**
   * Same object as rootView, taken by casting the root instead of by an id lookup.
   */
  @NonNull
  public final LinearLayout telematicsDialogItem;

  @NonNull
  public final TextView telematicsDialogTitle;

  /**
   * Private, so instances come only from bind. The arguments are stored without checks because
   * bind has already confirmed that each one is non-null.
   */
  private LayoutTelematicsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout telematicsDialogBg,
      @NonNull Button telematicsDialogButtonActivityRecognition,
      @NonNull Button telematicsDialogButtonBackgroundLocation,
      @NonNull Button telematicsDialogButtonBattery,
      @NonNull Button telematicsDialogButtonBluetooth, @NonNull Button telematicsDialogButtonGPS,
      @NonNull Button telematicsDialogButtonLocation,
      @NonNull Button telematicsDialogButtonNotificationChannel,
      @NonNull Button telematicsDialogButtonNotifications,
      @NonNull TextView telematicsDialogDescription, @NonNull LinearLayout telematicsDialogItem,
      @NonNull TextView telematicsDialogTitle) {
    this.rootView = rootView;
    this.telematicsDialogBg = telematicsDialogBg;
    this.telematicsDialogButtonActivityRecognition = telematicsDialogButtonActivityRecognition;
    this.telematicsDialogButtonBackgroundLocation = telematicsDialogButtonBackgroundLocation;
    this.telematicsDialogButtonBattery = telematicsDialogButtonBattery;
    this.telematicsDialogButtonBluetooth = telematicsDialogButtonBluetooth;
    this.telematicsDialogButtonGPS = telematicsDialogButtonGPS;
    this.telematicsDialogButtonLocation = telematicsDialogButtonLocation;
    this.telematicsDialogButtonNotificationChannel = telematicsDialogButtonNotificationChannel;
    this.telematicsDialogButtonNotifications = telematicsDialogButtonNotifications;
    this.telematicsDialogDescription = telematicsDialogDescription;
    this.telematicsDialogItem = telematicsDialogItem;
    this.telematicsDialogTitle = telematicsDialogTitle;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTelematicsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTelematicsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater size the root from the
    // parent's layout parameters, while the returned view stays the layout's own root. addView
    // below does the attaching, and it throws when attachToParent is true and the parent is null.
    View root = inflater.inflate(R.layout.layout_telematics_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTelematicsDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child that is missing.
    int id;
    missingId: {
      // The lookups run in alphabetical order of id name, and that order decides which id is
      // reported when more than one child is missing.
      id = R.id.telematicsDialogBg;
      LinearLayout telematicsDialogBg = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogBg == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonActivityRecognition;
      Button telematicsDialogButtonActivityRecognition = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonActivityRecognition == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonBackgroundLocation;
      Button telematicsDialogButtonBackgroundLocation = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonBackgroundLocation == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonBattery;
      Button telematicsDialogButtonBattery = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonBattery == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonBluetooth;
      Button telematicsDialogButtonBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonBluetooth == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonGPS;
      Button telematicsDialogButtonGPS = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonGPS == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonLocation;
      Button telematicsDialogButtonLocation = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonLocation == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonNotificationChannel;
      Button telematicsDialogButtonNotificationChannel = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonNotificationChannel == null) {
        break missingId;
      }

      id = R.id.telematicsDialogButtonNotifications;
      Button telematicsDialogButtonNotifications = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogButtonNotifications == null) {
        break missingId;
      }

      id = R.id.telematicsDialogDescription;
      TextView telematicsDialogDescription = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogDescription == null) {
        break missingId;
      }

      // This root cast sits between the lookups and does not change id. If the root is not a
      // LinearLayout, this line throws ClassCastException, but only after all the earlier children
      // have been found.
      LinearLayout telematicsDialogItem = (LinearLayout) rootView;

      id = R.id.telematicsDialogTitle;
      TextView telematicsDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (telematicsDialogTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast once more for rootView, so
      // rootView and telematicsDialogItem refer to the same view.
      return new LayoutTelematicsDialogBinding((LinearLayout) rootView, telematicsDialogBg,
          telematicsDialogButtonActivityRecognition, telematicsDialogButtonBackgroundLocation,
          telematicsDialogButtonBattery, telematicsDialogButtonBluetooth,
          telematicsDialogButtonGPS, telematicsDialogButtonLocation,
          telematicsDialogButtonNotificationChannel, telematicsDialogButtonNotifications,
          telematicsDialogDescription, telematicsDialogItem, telematicsDialogTitle);
    }
    // id still holds the value set just before the failed lookup. For example, a missing title
    // gives a message ending in the resource name of telematicsDialogTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
