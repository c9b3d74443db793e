/*
 * Binds the six views of the activity_compare layout. Both inflate overloads build the layout and
 * pass its root to bind, which finds each child by id and hands them, with the root, to the
 * private constructor. Callers then use the public final fields and getRoot. If any view is
 * absent, bind throws instead of returning a partial binding.
 */
package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;

public final class ActivityCompareBinding implements ViewBinding {
  /**
   * Only reachable through getRoot. bind casts its argument to LinearLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final ImageView imgFree;

  @NonNull
  public final ImageView imgGuided;

  @NonNull
  public final TextView tvDelta;

  @NonNull
  public final TextView tvFreeScore;

  @NonNull
  public final TextView tvGuidedScore;

  private ActivityCompareBinding(@NonNull LinearLayout rootView, @NonNull Button btnDone,
      @NonNull ImageView imgFree, @NonNull ImageView imgGuided, @NonNull TextView tvDelta,
      @NonNull TextView tvFreeScore, @NonNull TextView tvGuidedScore) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.imgFree = imgFree;
    this.imgGuided = imgGuided;
    this.tvDelta = tvDelta;
    this.tvFreeScore = tvFreeScore;
    this.tvGuidedScore = tvGuidedScore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCompareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes are resolved against it.
    // Attachment, if wanted, is done by hand below.
    View root = inflater.inflate(R.layout.activity_compare, parent, false);
    // When attachToParent is true, parent must be non-null or addView fails here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCompareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is overwritten before each lookup, so after a break it holds the first id not found.
      // For example, if btnDone exists but imgFree does not, the exception names imgFree.
      id = R.id.btnDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.imgFree;
      ImageView imgFree = ViewBindings.findChildViewById(rootView, id);
      if (imgFree == null) {
        break missingId;
      }

      id = R.id.imgGuided;
      ImageView imgGuided = ViewBindings.findChildViewById(rootView, id);
      if (imgGuided == null) {
        break missingId;
      }

      id = R.id.tvDelta;
      TextView tvDelta = ViewBindings.findChildViewById(rootView, id);
      if (tvDelta == null) {
        break missingId;
      }

      id = R.id.tvFreeScore;
      TextView tvFreeScore = ViewBindings.findChildViewById(rootView, id);
      if (tvFreeScore == null) {
        break missingId;
      }

      id = R.id.tvGuidedScore;
      TextView tvGuidedScore = ViewBindings.findChildViewById(rootView, id);
      if (tvGuidedScore == null) {
        break missingId;
      }

      return new ActivityCompareBinding((LinearLayout) rootView, btnDone, imgFree, imgGuided,
          tvDelta, tvFreeScore, tvGuidedScore);
    }
    // getResourceName turns the int id into its resource name so the message is readable rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
