/*
 * View binding for the activity_permissions_wizard layout: inflate creates the view tree, and bind
 * resolves four required children by id and keeps them in final fields next to the root. bind
 * checks the children one by one and, at the first one that is absent, throws a
 * NullPointerException naming that id, so either every field is set or no binding is returned. The
 * root must be a LinearLayout and is stored twice, as rootView and as accountWizardView.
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
import com.pelnorix.v2.sdk.utils.permissions.NoScrollViewPager;

public final class ActivityPermissionsWizardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind takes it from the root instead of looking up an id.
   */
  @NonNull
  public final LinearLayout accountWizardView;

  @NonNull
  public final LinearLayout permissionsWizardBottomBar;

  @NonNull
  public final NoScrollViewPager permissionsWizardPager;

  @NonNull
  public final TextView permissionsWizardPagerStep;

  @NonNull
  public final Button permissionsWizardShowBtn;

  private ActivityPermissionsWizardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountWizardView, @NonNull LinearLayout permissionsWizardBottomBar,
      @NonNull NoScrollViewPager permissionsWizardPager,
      @NonNull TextView permissionsWizardPagerStep, @NonNull Button permissionsWizardShowBtn) {
    this.rootView = rootView;
    this.accountWizardView = accountWizardView;
    this.permissionsWizardBottomBar = permissionsWizardBottomBar;
    this.permissionsWizardPager = permissionsWizardPager;
    this.permissionsWizardPagerStep = permissionsWizardPagerStep;
    this.permissionsWizardShowBtn = permissionsWizardShowBtn;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionsWizardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionsWizardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters can be resolved. Attaching is done
    // below by addView, which throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_permissions_wizard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionsWizardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child that is missing.
    int id;
    missingId: {
      LinearLayout accountWizardView = (LinearLayout) rootView;

      id = R.id.permissionsWizardBottomBar;
      // findChildViewById searches below the root, so a child with this id must sit inside the
      // layout. The order of these checks decides which id is reported when several children are
      // missing.
      LinearLayout permissionsWizardBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (permissionsWizardBottomBar == null) {
        break missingId;
      }

      id = R.id.permissionsWizardPager;
      NoScrollViewPager permissionsWizardPager = ViewBindings.findChildViewById(rootView, id);
      if (permissionsWizardPager == null) {
        break missingId;
      }

      id = R.id.permissionsWizardPagerStep;
      TextView permissionsWizardPagerStep = ViewBindings.findChildViewById(rootView, id);
      if (permissionsWizardPagerStep == null) {
        break missingId;
      }

      id = R.id.permissionsWizardShowBtn;
      Button permissionsWizardShowBtn = ViewBindings.findChildViewById(rootView, id);
      if (permissionsWizardShowBtn == null) {
        break missingId;
      }

      return new ActivityPermissionsWizardBinding((LinearLayout) rootView, accountWizardView,
          permissionsWizardBottomBar, permissionsWizardPager, permissionsWizardPagerStep,
          permissionsWizardShowBtn);
    }
    // getResourceName turns the saved id into its full resource name for the message. id holds the
    // last id tried, which is the missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
