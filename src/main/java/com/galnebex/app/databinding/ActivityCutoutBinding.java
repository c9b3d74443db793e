/*
 * Binds the views of the activity_cutout layout: a LinearLayout root holding fifteen views found
 * by id. These are four LinearLayout containers, seven buttons, one ImageView, two SeekBars and
 * one TextView. inflate builds the layout and delegates to bind, which looks up each view in
 * alphabetical order of its id name and constructs the binding only once all fifteen are found.
 * The private constructor just stores the references, so every public field is non-null on any
 * binding that exists.
 */
package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;

public final class ActivityCutoutBinding implements ViewBinding {
  /**
   * Kept private. Callers reach it through getRoot, which returns it typed as LinearLayout rather
   * than View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout boxAdjust;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnPick;

  @NonNull
  public final Button btnRepairDone;

  @NonNull
  public final Button btnRepairErase;

  @NonNull
  public final Button btnRepairRestore;

  @NonNull
  public final Button btnRepairToggle;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final ImageView imgPreview;

  @NonNull
  public final LinearLayout rowColor;

  @NonNull
  public final LinearLayout rowRepair;

  @NonNull
  public final LinearLayout rowSpec;

  @NonNull
  public final SeekBar seekOffset;

  @NonNull
  public final SeekBar seekScale;

  @NonNull
  public final TextView tvHint;

  /**
   * Argument order must match the call at the end of bind. Several parameters share a type, so a
   * swap such as btnPick and btnSave would still compile.
   */
  private ActivityCutoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout boxAdjust,
      @NonNull Button btnBack, @NonNull Button btnPick, @NonNull Button btnRepairDone,
      @NonNull Button btnRepairErase, @NonNull Button btnRepairRestore,
      @NonNull Button btnRepairToggle, @NonNull Button btnSave, @NonNull ImageView imgPreview,
      @NonNull LinearLayout rowColor, @NonNull LinearLayout rowRepair, @NonNull LinearLayout rowSpec,
      @NonNull SeekBar seekOffset, @NonNull SeekBar seekScale, @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.boxAdjust = boxAdjust;
    this.btnBack = btnBack;
    this.btnPick = btnPick;
    this.btnRepairDone = btnRepairDone;
    this.btnRepairErase = btnRepairErase;
    this.btnRepairRestore = btnRepairRestore;
    this.btnRepairToggle = btnRepairToggle;
    this.btnSave = btnSave;
    this.imgPreview = imgPreview;
    this.rowColor = rowColor;
    this.rowRepair = rowRepair;
    this.rowSpec = rowSpec;
    this.seekOffset = seekOffset;
    this.seekScale = seekScale;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCutoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's own layout attributes are not applied and the view is not
    // attached. The caller must add getRoot to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCutoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, so the returned View is the layout root itself and
    // not the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_cutout, parent, false);
    // Attaching requires a non-null parent. A null parent with true here fails in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCutoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup first stores its id, so a break leaves id naming the first missing view. If
      // only rowRepair is absent, the ten earlier lookups succeed and the message names rowRepair.
      id = R.id.boxAdjust;
      // The found view is assigned to a LinearLayout local, so a view of another class under this
      // id fails with ClassCastException rather than a null result.
      LinearLayout boxAdjust = ViewBindings.findChildViewById(rootView, id);
      if (boxAdjust == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnPick;
      Button btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
        break missingId;
      }

      id = R.id.btnRepairDone;
      Button btnRepairDone = ViewBindings.findChildViewById(rootView, id);
      if (btnRepairDone == null) {
        break missingId;
      }

      id = R.id.btnRepairErase;
      Button btnRepairErase = ViewBindings.findChildViewById(rootView, id);
      if (btnRepairErase == null) {
        break missingId;
      }

      id = R.id.btnRepairRestore;
      Button btnRepairRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRepairRestore == null) {
        break missingId;
      }

      id = R.id.btnRepairToggle;
      Button btnRepairToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnRepairToggle == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.imgPreview;
      ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
        break missingId;
      }

      id = R.id.rowColor;
      LinearLayout rowColor = ViewBindings.findChildViewById(rootView, id);
      if (rowColor == null) {
        break missingId;
      }

      id = R.id.rowRepair;
      LinearLayout rowRepair = ViewBindings.findChildViewById(rootView, id);
      if (rowRepair == null) {
        break missingId;
      }

      id = R.id.rowSpec;
      LinearLayout rowSpec = ViewBindings.findChildViewById(rootView, id);
      if (rowSpec == null) {
        break missingId;
      }

      id = R.id.seekOffset;
      SeekBar seekOffset = ViewBindings.findChildViewById(rootView, id);
      if (seekOffset == null) {
        break missingId;
      }

      id = R.id.seekScale;
      SeekBar seekScale = ViewBindings.findChildViewById(rootView, id);
      if (seekScale == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups return non-null. The cast fails if the view passed
      // to bind is not a LinearLayout.
      return new ActivityCutoutBinding((LinearLayout) rootView, boxAdjust, btnBack, btnPick,
          btnRepairDone, btnRepairErase, btnRepairRestore, btnRepairToggle, btnSave, imgPreview,
          rowColor, rowRepair, rowSpec, seekOffset, seekScale, tvHint);
    }
    // The missing id is resolved to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
