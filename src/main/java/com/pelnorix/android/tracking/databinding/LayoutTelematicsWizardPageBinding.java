/*
 * Binds the children of the layout_telematics_wizard_page layout, whose root is a ScrollView, into
 * one object with a typed final field per child, so callers reach each child without doing their
 * own lookups. Both inflate overloads inflate the layout and pass the root to bind. bind finds
 * each child by its R.id and turns the background location settings child into its own nested
 * binding. It calls the private constructor only when every lookup succeeded, and throws
 * otherwise, so it never returns a partly filled object.
 */
package com.pelnorix.android.tracking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnorix.android.tracking.R;

@SuppressWarnings("all")
public final class LayoutTelematicsWizardPageBinding implements ViewBinding {
  /**
   * The view bind received, cast to ScrollView; getRoot returns it so the caller can attach or
   * display the whole page.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Not a view but the nested binding built from the child with ID
   * background_location_settings_layout, so that child's own views are reached through this
   * object's fields.
   */
  @NonNull
  public final LayoutTelematicsBackgroundLocationSettingsBinding backgroundLocationSettingsLayout;

  /**
   * Held as a plain View, so only View methods apply to it without a cast; firstLine2, secondLine
   * and thirdLine are held the same way.
   */
  @NonNull
  public final View firstLine;

  @NonNull
  public final View firstLine2;

  @NonNull
  public final TextView permissionsDialogAdditional11;

  @NonNull
  public final LinearLayout permissionsDialogAdditional12;

  @NonNull
  public final ImageView permissionsDialogAdditional12Approximate;

  @NonNull
  public final TextView permissionsDialogAdditional12Precise;

  @NonNull
  public final TextView permissionsDialogAllowBtn;

  @NonNull
  public final TextView permissionsDialogAllowText10;

  @NonNull
  public final LinearLayout permissionsDialogAndroid10;

  @NonNull
  public final LinearLayout permissionsDialogAndroid9;

  @NonNull
  public final TextView permissionsDialogDenyBtn;

  @NonNull
  public final TextView permissionsDialogDenyText10;

  @NonNull
  public final TextView permissionsDialogDesc;

  @NonNull
  public final ImageView permissionsDialogImage;

  @NonNull
  public final ImageView permissionsDialogImage10;

  @NonNull
  public final TextView permissionsDialogText;

  @NonNull
  public final TextView permissionsDialogText10;

  @NonNull
  public final TextView permissionsDialogWhileText10;

  @NonNull
  public final ImageView permissionsSettingsImage;

  @NonNull
  public final LinearLayout permissionsSettingsImageHolder;

  @NonNull
  public final View secondLine;

  @NonNull
  public final View thirdLine;

  private LayoutTelematicsWizardPageBinding(@NonNull ScrollView rootView,
      @NonNull LayoutTelematicsBackgroundLocationSettingsBinding backgroundLocationSettingsLayout,
      @NonNull View firstLine, @NonNull View firstLine2,
      @NonNull TextView permissionsDialogAdditional11,
      @NonNull LinearLayout permissionsDialogAdditional12,
      @NonNull ImageView permissionsDialogAdditional12Approximate,
      @NonNull TextView permissionsDialogAdditional12Precise,
      @NonNull TextView permissionsDialogAllowBtn, @NonNull TextView permissionsDialogAllowText10,
      @NonNull LinearLayout permissionsDialogAndroid10, @NonNull LinearLayout permissionsDialogAndroid9,
      @NonNull TextView permissionsDialogDenyBtn, @NonNull TextView permissionsDialogDenyText10,
      @NonNull TextView permissionsDialogDesc, @NonNull ImageView permissionsDialogImage,
      @NonNull ImageView permissionsDialogImage10, @NonNull TextView permissionsDialogText,
      @NonNull TextView permissionsDialogText10, @NonNull TextView permissionsDialogWhileText10,
      @NonNull ImageView permissionsSettingsImage,
      @NonNull LinearLayout permissionsSettingsImageHolder, @NonNull View secondLine,
      @NonNull View thirdLine) {
    this.rootView = rootView;
    this.backgroundLocationSettingsLayout = backgroundLocationSettingsLayout;
    this.firstLine = firstLine;
    this.firstLine2 = firstLine2;
    this.permissionsDialogAdditional11 = permissionsDialogAdditional11;
    this.permissionsDialogAdditional12 = permissionsDialogAdditional12;
    this.permissionsDialogAdditional12Approximate = permissionsDialogAdditional12Approximate;
    this.permissionsDialogAdditional12Precise = permissionsDialogAdditional12Precise;
    this.permissionsDialogAllowBtn = permissionsDialogAllowBtn;
    this.permissionsDialogAllowText10 = permissionsDialogAllowText10;
    this.permissionsDialogAndroid10 = permissionsDialogAndroid10;
    this.permissionsDialogAndroid9 = permissionsDialogAndroid9;
    this.permissionsDialogDenyBtn = permissionsDialogDenyBtn;
    this.permissionsDialogDenyText10 = permissionsDialogDenyText10;
    this.permissionsDialogDesc = permissionsDialogDesc;
    this.permissionsDialogImage = permissionsDialogImage;
    this.permissionsDialogImage10 = permissionsDialogImage10;
    this.permissionsDialogText = permissionsDialogText;
    this.permissionsDialogText10 = permissionsDialogText10;
    this.permissionsDialogWhileText10 = permissionsDialogWhileText10;
    this.permissionsSettingsImage = permissionsSettingsImage;
    this.permissionsSettingsImageHolder = permissionsSettingsImageHolder;
    this.secondLine = secondLine;
    this.thirdLine = thirdLine;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTelematicsWizardPageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout parameters from the XML are not applied and the root
    // stays detached; the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTelematicsWizardPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that LayoutInflater returns the page's own root, which
    // bind can then search; a non-null parent still supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.layout_telematics_wizard_page, parent, false);
    // attachToParent set with a null parent fails at addView with a NullPointerException, before
    // any binding is made.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run after the root may already sit in parent, so a missing child throws here
    // while the root stays attached.
    return bind(root);
  }

  /**
   * Works on a view inflated elsewhere as well as on the one from inflate; it creates no views,
   * only finds them below rootView.
   */
  @NonNull
  public static LayoutTelematicsWizardPageBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each failed check breaks out of this labeled block and skips the return, so control falls
    // through to the throw at the end with id still holding the ID that failed.
    missingId: {
      // id is assigned before each lookup rather than after, which is what makes it name the
      // failed child when the block is left.
      id = R.id.background_location_settings_layout;
      View backgroundLocationSettingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (backgroundLocationSettingsLayout == null) {
        break missingId;
      }
      // Built right after its own null check and before the later lookups, so if this nested bind
      // throws, none of the remaining children are looked up.
      LayoutTelematicsBackgroundLocationSettingsBinding binding_backgroundLocationSettingsLayout = LayoutTelematicsBackgroundLocationSettingsBinding.bind(backgroundLocationSettingsLayout);

      id = R.id.first_line;
      View firstLine = ViewBindings.findChildViewById(rootView, id);
      if (firstLine == null) {
        break missingId;
      }

      id = R.id.first_line_2;
      View firstLine2 = ViewBindings.findChildViewById(rootView, id);
      if (firstLine2 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAdditional11;
      // findChildViewById is generic, so its result is assigned straight to TextView with no
      // explicit cast; a view of another type under this ID fails with ClassCastException at this
      // assignment, not through the missingId path.
      TextView permissionsDialogAdditional11 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAdditional11 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAdditional12;
      LinearLayout permissionsDialogAdditional12 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAdditional12 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAdditional12Approximate;
      ImageView permissionsDialogAdditional12Approximate = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAdditional12Approximate == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAdditional12Precise;
      TextView permissionsDialogAdditional12Precise = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAdditional12Precise == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAllowBtn;
      TextView permissionsDialogAllowBtn = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAllowBtn == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAllowText10;
      TextView permissionsDialogAllowText10 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAllowText10 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAndroid10;
      LinearLayout permissionsDialogAndroid10 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAndroid10 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogAndroid9;
      LinearLayout permissionsDialogAndroid9 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogAndroid9 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogDenyBtn;
      TextView permissionsDialogDenyBtn = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogDenyBtn == null) {
        break missingId;
      }

      id = R.id.permissionsDialogDenyText10;
      TextView permissionsDialogDenyText10 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogDenyText10 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogDesc;
      TextView permissionsDialogDesc = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogDesc == null) {
        break missingId;
      }

      id = R.id.permissionsDialogImage;
      ImageView permissionsDialogImage = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogImage == null) {
        break missingId;
      }

      id = R.id.permissionsDialogImage10;
      ImageView permissionsDialogImage10 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogImage10 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogText;
      TextView permissionsDialogText = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogText == null) {
        break missingId;
      }

      id = R.id.permissionsDialogText10;
      TextView permissionsDialogText10 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogText10 == null) {
        break missingId;
      }

      id = R.id.permissionsDialogWhileText10;
      TextView permissionsDialogWhileText10 = ViewBindings.findChildViewById(rootView, id);
      if (permissionsDialogWhileText10 == null) {
        break missingId;
      }

      id = R.id.permissionsSettingsImage;
      ImageView permissionsSettingsImage = ViewBindings.findChildViewById(rootView, id);
      if (permissionsSettingsImage == null) {
        break missingId;
      }

      id = R.id.permissionsSettingsImageHolder;
      LinearLayout permissionsSettingsImageHolder = ViewBindings.findChildViewById(rootView, id);
      if (permissionsSettingsImageHolder == null) {
        break missingId;
      }

      // Checks run in field order, so if both second_line and third_line are absent only
      // second_line is reported, and third_line is never looked up.
      id = R.id.second_line;
      View secondLine = ViewBindings.findChildViewById(rootView, id);
      if (secondLine == null) {
        break missingId;
      }

      id = R.id.third_line;
      View thirdLine = ViewBindings.findChildViewById(rootView, id);
      if (thirdLine == null) {
        break missingId;
      }

      // The cast is the only check on the root itself: a root that is not a ScrollView throws
      // ClassCastException here, after all child lookups have already passed.
      return new LayoutTelematicsWizardPageBinding((ScrollView) rootView,
          binding_backgroundLocationSettingsLayout, firstLine, firstLine2,
          permissionsDialogAdditional11, permissionsDialogAdditional12,
          permissionsDialogAdditional12Approximate, permissionsDialogAdditional12Precise,
          permissionsDialogAllowBtn, permissionsDialogAllowText10, permissionsDialogAndroid10,
          permissionsDialogAndroid9, permissionsDialogDenyBtn, permissionsDialogDenyText10,
          permissionsDialogDesc, permissionsDialogImage, permissionsDialogImage10,
          permissionsDialogText, permissionsDialogText10, permissionsDialogWhileText10,
          permissionsSettingsImage, permissionsSettingsImageHolder, secondLine, thirdLine);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so a missing
    // first_line gives a message ending in id/first_line rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers of bind and of both inflate overloads never receive a null
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
