/*
 * View binding for the activity_gps_permission layout that keeps only the layout's root
 * LinearLayout and no child references. inflate builds the view without attaching it, adds it to
 * the parent when asked, and passes it to bind. bind casts the root, so a root of another type
 * throws ClassCastException.
 */
package com.pelnorix.android.tracking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelnorix.android.tracking.R;

public final class ActivityGpsPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityGpsPermissionBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGpsPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGpsPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_gps_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGpsPermissionBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so a null root is reported here by name instead of
    // failing later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityGpsPermissionBinding((LinearLayout) rootView);
  }
}
