/*
 * Binds the scan editing screen: it inflates that layout or wraps an existing root, and holds
 * seventeen typed children under a LinearLayout root. The children include ten ImageButtons, a
 * BeforeAfterView, a ScanOverlayView, and a scrolling list area. Both inflate overloads forward to
 * bind, which finds each child by id in declaration order. bind builds the binding only when every
 * view exists and throws on the first one that does not. The binding holds only these final
 * references and has no other state.
 */
package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;
import com.galnebex.app.scan.ScanOverlayView;
import com.galnebex.app.superres.BeforeAfterView;

public final class ActivityScanEditBinding implements ViewBinding {
  /**
   * bind's last step casts the view it was given to LinearLayout. A root of any other type fails
   * there with ClassCastException, even when every child was found.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnApplyCrop;

  /**
   * The same R.id.btnClose constant is bound as a Button in the capture screen's binding. Each
   * binding checks only its own layout, so that id must be an ImageButton here and a Button there.
   */
  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnCompare;

  @NonNull
  public final ImageButton btnCrop;

  @NonNull
  public final ImageButton btnDone;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPrev;

  @NonNull
  public final ImageButton btnRetake;

  @NonNull
  public final ImageButton btnRotate;

  @NonNull
  public final ImageButton btnStamp;

  /**
   * The lookup for this field is typed to BeforeAfterView. The layout's view under compareView
   * must be that class or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final BeforeAfterView compareView;

  @NonNull
  public final LinearLayout ocrList;

  @NonNull
  public final ScrollView ocrScroll;

  /**
   * Declared with the same ScanOverlayView type the capture binding uses for its overlay. The two
   * bindings still hold separate view instances from separate layouts.
   */
  @NonNull
  public final ScanOverlayView overlay;

  @NonNull
  public final ImageView pageView;

  @NonNull
  public final TextView tvOcrState;

  @NonNull
  public final TextView tvPageNo;

  /**
   * Private, so only bind builds instances, which guarantees that none of the seventeen fields is
   * null. Ten consecutive parameters are ImageButtons, so a swapped pair in bind's call would
   * compile yet wire the wrong buttons.
   */
  private ActivityScanEditBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnApplyCrop, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnCompare, @NonNull ImageButton btnCrop, @NonNull ImageButton btnDone,
      @NonNull ImageButton btnNext, @NonNull ImageButton btnPrev, @NonNull ImageButton btnRetake,
      @NonNull ImageButton btnRotate, @NonNull ImageButton btnStamp,
      @NonNull BeforeAfterView compareView, @NonNull LinearLayout ocrList,
      @NonNull ScrollView ocrScroll, @NonNull ScanOverlayView overlay, @NonNull ImageView pageView,
      @NonNull TextView tvOcrState, @NonNull TextView tvPageNo) {
    this.rootView = rootView;
    this.btnApplyCrop = btnApplyCrop;
    this.btnClose = btnClose;
    this.btnCompare = btnCompare;
    this.btnCrop = btnCrop;
    this.btnDone = btnDone;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnRetake = btnRetake;
    this.btnRotate = btnRotate;
    this.btnStamp = btnStamp;
    this.compareView = compareView;
    this.ocrList = ocrList;
    this.ocrScroll = ocrScroll;
    this.overlay = overlay;
    this.pageView = pageView;
    this.tvOcrState = tvOcrState;
    this.tvPageNo = tvPageNo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent. The root therefore receives no layout params from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the new root rather than parent, so bind always
    // inspects this layout's own root. The parent still informs the layout params when it is
    // given.
    View root = inflater.inflate(R.layout.activity_scan_edit, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanEditBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id still in "id".
    int id;
    // Each failed lookup breaks to the shared error path after this block. Success returns from
    // within the block, so that error path runs only on failure.
    missingId: {
      id = R.id.btnApplyCrop;
      ImageButton btnApplyCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyCrop == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCompare;
      ImageButton btnCompare = ViewBindings.findChildViewById(rootView, id);
      if (btnCompare == null) {
        break missingId;
      }

      id = R.id.btnCrop;
      ImageButton btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btnDone;
      ImageButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnNext;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      ImageButton btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnRetake;
      ImageButton btnRetake = ViewBindings.findChildViewById(rootView, id);
      if (btnRetake == null) {
        break missingId;
      }

      id = R.id.btnRotate;
      ImageButton btnRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate == null) {
        break missingId;
      }

      id = R.id.btnStamp;
      ImageButton btnStamp = ViewBindings.findChildViewById(rootView, id);
      if (btnStamp == null) {
        break missingId;
      }

      id = R.id.compareView;
      BeforeAfterView compareView = ViewBindings.findChildViewById(rootView, id);
      if (compareView == null) {
        break missingId;
      }

      id = R.id.ocrList;
      LinearLayout ocrList = ViewBindings.findChildViewById(rootView, id);
      if (ocrList == null) {
        break missingId;
      }

      id = R.id.ocrScroll;
      // If the view with id ocrScroll is not a ScrollView, this typed assignment throws
      // ClassCastException rather than yielding null.
      ScrollView ocrScroll = ViewBindings.findChildViewById(rootView, id);
      if (ocrScroll == null) {
        break missingId;
      }

      id = R.id.overlay;
      ScanOverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.pageView;
      ImageView pageView = ViewBindings.findChildViewById(rootView, id);
      if (pageView == null) {
        break missingId;
      }

      id = R.id.tvOcrState;
      TextView tvOcrState = ViewBindings.findChildViewById(rootView, id);
      if (tvOcrState == null) {
        break missingId;
      }

      id = R.id.tvPageNo;
      TextView tvPageNo = ViewBindings.findChildViewById(rootView, id);
      if (tvPageNo == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups have succeeded. The LinearLayout cast on the root
      // is the last check that can fail.
      return new ActivityScanEditBinding((LinearLayout) rootView, btnApplyCrop, btnClose,
          btnCompare, btnCrop, btnDone, btnNext, btnPrev, btnRetake, btnRotate, btnStamp,
          compareView, ocrList, ocrScroll, overlay, pageView, tvOcrState, tvPageNo);
    }
    // Example: if btnApplyCrop through btnStamp all resolve but compareView is absent, id still
    // holds R.id.compareView, and its full resource name is resolved here.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent id is named. Views that appear after it in the lookup order are never
    // checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
