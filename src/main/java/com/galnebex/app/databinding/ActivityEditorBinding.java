/*
 * Binds the views of the activity_editor layout: a LinearLayout root with twenty-two views found
 * by id. Among them are six LinearLayouts, seven buttons, four SeekBars, three TextViews, one
 * ImageView and one BeforeAfterView from the app's superres package. The inflate overloads inflate
 * activity_editor and call bind. bind looks every view up in alphabetical order of its id name and
 * either builds the binding with all of them or throws naming the first one not found. The fields
 * are final, so they stay pointed at the views present when bind ran.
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
import com.galnebex.app.superres.BeforeAfterView;

public final class ActivityEditorBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. bind casts its argument to LinearLayout, so binding fails if
   * the layout's top element is any other class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionRow;

  @NonNull
  public final Button btnAuto;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnCompare;

  @NonNull
  public final Button btnFixReview;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnToggleReview;

  /**
   * The one field whose type comes from the app rather than the platform. bind's lookup under
   * R.id.compareView must find a BeforeAfterView, or the assignment fails with ClassCastException.
   */
  @NonNull
  public final BeforeAfterView compareView;

  @NonNull
  public final LinearLayout cropRow;

  @NonNull
  public final LinearLayout filterRow;

  @NonNull
  public final ImageView imgPreview;

  @NonNull
  public final LinearLayout recipeRow;

  @NonNull
  public final LinearLayout reviewPanel;

  @NonNull
  public final SeekBar seekBeauty;

  @NonNull
  public final SeekBar seekBright;

  @NonNull
  public final SeekBar seekContrast;

  @NonNull
  public final SeekBar seekSat;

  @NonNull
  public final TextView tvAesthetic;

  @NonNull
  public final TextView tvReviewBody;

  @NonNull
  public final TextView tvReviewScore;

  @NonNull
  public final LinearLayout variantRow;

  /**
   * Takes twenty-three parameters: the root followed by the views in bind's lookup order. Many
   * share a type, so a transposed pair such as seekBright and seekContrast still compiles; keep
   * the call at the end of bind in this same order.
   */
  private ActivityEditorBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionRow,
      @NonNull Button btnAuto, @NonNull Button btnBack, @NonNull Button btnCompare,
      @NonNull Button btnFixReview, @NonNull Button btnReset, @NonNull Button btnSave,
      @NonNull Button btnToggleReview, @NonNull BeforeAfterView compareView,
      @NonNull LinearLayout cropRow, @NonNull LinearLayout filterRow, @NonNull ImageView imgPreview,
      @NonNull LinearLayout recipeRow, @NonNull LinearLayout reviewPanel,
      @NonNull SeekBar seekBeauty, @NonNull SeekBar seekBright, @NonNull SeekBar seekContrast,
      @NonNull SeekBar seekSat, @NonNull TextView tvAesthetic, @NonNull TextView tvReviewBody,
      @NonNull TextView tvReviewScore, @NonNull LinearLayout variantRow) {
    this.rootView = rootView;
    this.actionRow = actionRow;
    this.btnAuto = btnAuto;
    this.btnBack = btnBack;
    this.btnCompare = btnCompare;
    this.btnFixReview = btnFixReview;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.btnToggleReview = btnToggleReview;
    this.compareView = compareView;
    this.cropRow = cropRow;
    this.filterRow = filterRow;
    this.imgPreview = imgPreview;
    this.recipeRow = recipeRow;
    this.reviewPanel = reviewPanel;
    this.seekBeauty = seekBeauty;
    this.seekBright = seekBright;
    this.seekContrast = seekContrast;
    this.seekSat = seekSat;
    this.tvAesthetic = tvAesthetic;
    this.tvReviewBody = tvReviewBody;
    this.tvReviewScore = tvReviewScore;
    this.variantRow = variantRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without layout params from a container. getRoot must be added
    // to a view tree by the caller before it is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when the caller asks to attach, because inflate would
    // otherwise return parent rather than the layout root that bind must receive.
    View root = inflater.inflate(R.layout.activity_editor, parent, false);
    // A true attachToParent with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // All twenty-two lookups sit in this labeled block. Any null breaks out to the code after it,
    // skipping the return, so the constructor never sees a null view.
    missingId: {
      // id is set before every lookup and left unchanged on a break, which is how the code after
      // the block knows which view was missing.
      id = R.id.actionRow;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.btnAuto;
      Button btnAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnAuto == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCompare;
      Button btnCompare = ViewBindings.findChildViewById(rootView, id);
      if (btnCompare == null) {
        break missingId;
      }

      id = R.id.btnFixReview;
      Button btnFixReview = ViewBindings.findChildViewById(rootView, id);
      if (btnFixReview == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnToggleReview;
      Button btnToggleReview = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleReview == null) {
        break missingId;
      }

      id = R.id.compareView;
      // If activity_editor declares this id on a plain View or another class, this assignment
      // throws ClassCastException instead of breaking out.
      BeforeAfterView compareView = ViewBindings.findChildViewById(rootView, id);
      if (compareView == null) {
        break missingId;
      }

      id = R.id.cropRow;
      LinearLayout cropRow = ViewBindings.findChildViewById(rootView, id);
      if (cropRow == null) {
        break missingId;
      }

      id = R.id.filterRow;
      LinearLayout filterRow = ViewBindings.findChildViewById(rootView, id);
      if (filterRow == null) {
        break missingId;
      }

      id = R.id.imgPreview;
      ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
        break missingId;
      }

      id = R.id.recipeRow;
      LinearLayout recipeRow = ViewBindings.findChildViewById(rootView, id);
      if (recipeRow == null) {
        break missingId;
      }

      id = R.id.reviewPanel;
      LinearLayout reviewPanel = ViewBindings.findChildViewById(rootView, id);
      if (reviewPanel == null) {
        break missingId;
      }

      id = R.id.seekBeauty;
      SeekBar seekBeauty = ViewBindings.findChildViewById(rootView, id);
      if (seekBeauty == null) {
        break missingId;
      }

      id = R.id.seekBright;
      SeekBar seekBright = ViewBindings.findChildViewById(rootView, id);
      if (seekBright == null) {
        break missingId;
      }

      id = R.id.seekContrast;
      SeekBar seekContrast = ViewBindings.findChildViewById(rootView, id);
      if (seekContrast == null) {
        break missingId;
      }

      id = R.id.seekSat;
      SeekBar seekSat = ViewBindings.findChildViewById(rootView, id);
      if (seekSat == null) {
        break missingId;
      }

      id = R.id.tvAesthetic;
      TextView tvAesthetic = ViewBindings.findChildViewById(rootView, id);
      if (tvAesthetic == null) {
        break missingId;
      }

      id = R.id.tvReviewBody;
      TextView tvReviewBody = ViewBindings.findChildViewById(rootView, id);
      if (tvReviewBody == null) {
        break missingId;
      }

      id = R.id.tvReviewScore;
      TextView tvReviewScore = ViewBindings.findChildViewById(rootView, id);
      if (tvReviewScore == null) {
        break missingId;
      }

      // This is the last lookup, so reaching the return below means the twenty-one views before it
      // were found. For example, a layout without variantRow fails only here, after every other
      // view was resolved.
      id = R.id.variantRow;
      LinearLayout variantRow = ViewBindings.findChildViewById(rootView, id);
      if (variantRow == null) {
        break missingId;
      }

      // Arguments follow the constructor's order exactly, and the cast requires rootView to be a
      // LinearLayout.
      return new ActivityEditorBinding((LinearLayout) rootView, actionRow, btnAuto, btnBack,
          btnCompare, btnFixReview, btnReset, btnSave, btnToggleReview, compareView, cropRow,
          filterRow, imgPreview, recipeRow, reviewPanel, seekBeauty, seekBright, seekContrast,
          seekSat, tvAesthetic, tvReviewBody, tvReviewScore, variantRow);
    }
    // Resolves the int id to its resource name. For example, a missing tvReviewScore produces a
    // message naming that entry rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
