/*
 * Binds the camera capture screen: it inflates that layout, or accepts an inflated root, and
 * exposes eighteen typed child views under a FrameLayout root. These include a camera PreviewView
 * and two app views, ScanEnhanceView and ScanOverlayView. Control always ends in bind, which looks
 * up the children in declaration order and stops at the first id it cannot find. The private
 * constructor is reached only when every lookup succeeded, so a returned binding never holds a
 * null view. No other state is kept, and callers only read the final fields.
 */
package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;
import com.galnebex.app.scan.ScanEnhanceView;
import com.galnebex.app.scan.ScanOverlayView;

public final class ActivityScanCaptureBinding implements ViewBinding {
  /**
   * Must be a FrameLayout. bind casts its argument to this type only in its final step, so a
   * LinearLayout or other root passes every child lookup and then fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final Button btnImportDoc;

  @NonNull
  public final Button btnImportImage;

  @NonNull
  public final Button btnModeColor;

  @NonNull
  public final Button btnModePaper;

  @NonNull
  public final Button btnModeSign;

  @NonNull
  public final Button btnModeWhite;

  @NonNull
  public final Button btnModeWord;

  /**
   * Typed FrameLayout even though the name suggests a button. The layout's view with this id must
   * be a FrameLayout or a subclass, or bind's typed assignment throws ClassCastException.
   */
  @NonNull
  public final FrameLayout btnShutter;

  @NonNull
  public final ScanEnhanceView enhanceView;

  @NonNull
  public final LinearLayout filmstrip;

  @NonNull
  public final ScanOverlayView overlay;

  /**
   * A CameraX PreviewView. The binding only stores the reference; attaching a camera stream is
   * left to whoever holds the binding.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvModeChip;

  @NonNull
  public final TextView tvPageCount;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so bind is the only way to build an instance, which keeps all eighteen non-null
   * guarantees in one place. Nine parameters are Buttons, and their order must match bind's
   * argument list exactly, because a swap compiles silently.
   */
  private ActivityScanCaptureBinding(@NonNull FrameLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnDone, @NonNull Button btnImportDoc, @NonNull Button btnImportImage,
      @NonNull Button btnModeColor, @NonNull Button btnModePaper, @NonNull Button btnModeSign,
      @NonNull Button btnModeWhite, @NonNull Button btnModeWord, @NonNull FrameLayout btnShutter,
      @NonNull ScanEnhanceView enhanceView, @NonNull LinearLayout filmstrip,
      @NonNull ScanOverlayView overlay, @NonNull PreviewView previewView, @NonNull TextView tvHint,
      @NonNull TextView tvModeChip, @NonNull TextView tvPageCount, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnDone = btnDone;
    this.btnImportDoc = btnImportDoc;
    this.btnImportImage = btnImportImage;
    this.btnModeColor = btnModeColor;
    this.btnModePaper = btnModePaper;
    this.btnModeSign = btnModeSign;
    this.btnModeWhite = btnModeWhite;
    this.btnModeWord = btnModeWord;
    this.btnShutter = btnShutter;
    this.enhanceView = enhanceView;
    this.filmstrip = filmstrip;
    this.overlay = overlay;
    this.previewView = previewView;
    this.tvHint = tvHint;
    this.tvModeChip = tvModeChip;
    this.tvPageCount = tvPageCount;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment. The root therefore carries no layout params from
    // a container until something adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the inflated root rather than parent. The
    // parent still shapes the layout params, and attachment happens separately below.
    View root = inflater.inflate(R.layout.activity_scan_capture, parent, false);
    if (attachToParent) {
      // Dereferences parent, so passing attachToParent true with a null parent throws
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanCaptureBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id still in "id".
    int id;
    // The labeled block gives every failed lookup one shared exit to the error path below. A full
    // success returns from inside the block and never reaches that path.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnImportDoc;
      Button btnImportDoc = ViewBindings.findChildViewById(rootView, id);
      if (btnImportDoc == null) {
        break missingId;
      }

      id = R.id.btnImportImage;
      Button btnImportImage = ViewBindings.findChildViewById(rootView, id);
      if (btnImportImage == null) {
        break missingId;
      }

      id = R.id.btnModeColor;
      Button btnModeColor = ViewBindings.findChildViewById(rootView, id);
      if (btnModeColor == null) {
        break missingId;
      }

      id = R.id.btnModePaper;
      Button btnModePaper = ViewBindings.findChildViewById(rootView, id);
      if (btnModePaper == null) {
        break missingId;
      }

      id = R.id.btnModeSign;
      Button btnModeSign = ViewBindings.findChildViewById(rootView, id);
      if (btnModeSign == null) {
        break missingId;
      }

      id = R.id.btnModeWhite;
      Button btnModeWhite = ViewBindings.findChildViewById(rootView, id);
      if (btnModeWhite == null) {
        break missingId;
      }

      id = R.id.btnModeWord;
      Button btnModeWord = ViewBindings.findChildViewById(rootView, id);
      if (btnModeWord == null) {
        break missingId;
      }

      id = R.id.btnShutter;
      FrameLayout btnShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnShutter == null) {
        break missingId;
      }

      id = R.id.enhanceView;
      // The lookup is typed to the app's ScanEnhanceView. A plain View under this id would throw
      // ClassCastException here rather than be reported as missing.
      ScanEnhanceView enhanceView = ViewBindings.findChildViewById(rootView, id);
      if (enhanceView == null) {
        break missingId;
      }

      id = R.id.filmstrip;
      LinearLayout filmstrip = ViewBindings.findChildViewById(rootView, id);
      if (filmstrip == null) {
        break missingId;
      }

      id = R.id.overlay;
      ScanOverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvModeChip;
      TextView tvModeChip = ViewBindings.findChildViewById(rootView, id);
      if (tvModeChip == null) {
        break missingId;
      }

      id = R.id.tvPageCount;
      TextView tvPageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPageCount == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Runs only after all eighteen lookups have returned views. The FrameLayout cast on the root
      // is the final check that can fail.
      return new ActivityScanCaptureBinding((FrameLayout) rootView, btnClose, btnDone, btnImportDoc,
          btnImportImage, btnModeColor, btnModePaper, btnModeSign, btnModeWhite, btnModeWord,
          btnShutter, enhanceView, filmstrip, overlay, previewView, tvHint, tvModeChip,
          tvPageCount, tvStatus);
    }
    // Example: if every lookup through btnModeWord succeeds but btnShutter is absent, id still
    // holds R.id.btnShutter, and its full resource name is read from the root's Resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as NullPointerException carrying the missing id's name. Lookups
    // after the failed one are never tried, so at most one id appears per failure.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
