/*
 * Gives typed access to the views of the activity_scan_export layout. The inflate overloads build
 * the view tree and pass its root to bind, which looks up each required child by ID and hands them
 * all to the private constructor. Any missing child makes bind throw, so a binding only exists
 * once all thirteen views are found. Each instance keeps its views for its own lifetime and shares
 * no state with other instances.
 */
package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;

/**
 * 扫描导出页布局绑定类，
 * 对应布局文件：activity_scan_export.xml，
 * 提供页面控件的直接访问能力
 */
public final class ActivityScanExportBinding implements ViewBinding {
  /** 根布局视图，即 activity_scan_export 对应的 ScrollView */
  @NonNull
  private final ScrollView rootView;

  /** 返回按钮 */
  @NonNull
  public final Button btnBack;

  /** 编辑单元格按钮 */
  @NonNull
  public final Button btnEditCells;

  /** 导出 Excel 按钮 */
  @NonNull
  public final Button btnExcel;

  /** 证件按钮 */
  @NonNull
  public final Button btnIdCard;

  /** 图片按钮 */
  @NonNull
  public final Button btnImages;

  /** 长图按钮 */
  @NonNull
  public final Button btnLongImg;

  /** 导出 PDF 按钮 */
  @NonNull
  public final Button btnPdf;

  /** 导出 Word 按钮 */
  @NonNull
  public final Button btnWord;

  /** 打印选项容器布局 */
  @NonNull
  public final LinearLayout printOptions;

  /** 缩略图行容器布局 */
  @NonNull
  public final LinearLayout thumbRow;

  /** 显示文件名的控件 */
  @NonNull
  public final TextView tvFileName;

  /** 操作结果提示控件 */
  @NonNull
  public final TextView tvResult;

  /** 水印提示文本 */
  @NonNull
  public final TextView tvWatermark;

  /**
   * Private, so instances can only come from bind, which supplies every view already checked as
   * non-null.
   */
  private ActivityScanExportBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull Button btnEditCells, @NonNull Button btnExcel, @NonNull Button btnIdCard,
      @NonNull Button btnImages, @NonNull Button btnLongImg, @NonNull Button btnPdf,
      @NonNull Button btnWord, @NonNull LinearLayout printOptions, @NonNull LinearLayout thumbRow,
      @NonNull TextView tvFileName, @NonNull TextView tvResult, @NonNull TextView tvWatermark) {
    // Stores the view that bind received, already cast, so getRoot can return it without another
    // cast.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnEditCells = btnEditCells;
    this.btnExcel = btnExcel;
    this.btnIdCard = btnIdCard;
    this.btnImages = btnImages;
    this.btnLongImg = btnLongImg;
    this.btnPdf = btnPdf;
    this.btnWord = btnWord;
    this.printOptions = printOptions;
    this.thumbRow = thumbRow;
    this.tvFileName = tvFileName;
    this.tvResult = tvResult;
    this.tvWatermark = tvWatermark;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view that was passed to bind, not a new lookup.
    return rootView;
  }

  /**
   * Inflates a new instance of this view binding from a LayoutInflater.
   */
  @NonNull
  public static ActivityScanExportBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the root gets no layout parameters derived from a
    // parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of this view binding from a standard view hierarchy.
   * <p>
   * Calls {@link LayoutInflater#inflate(int, ViewGroup, boolean)}
   * using a {@link LayoutInflater} instance and passes in along the
   * provided parameters.  Then calls {@link #bind(View)}.
   */
  @NonNull
  public static ActivityScanExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false on purpose so the inflater never attaches the view itself. The parent, when
    // given, still lets the inflater build layout parameters suited to it.
    View root = inflater.inflate(R.layout.activity_scan_export, parent, false);
    // Attaching is done here by hand. A caller asking to attach must therefore supply a non-null
    // parent, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attached or not, the same root goes through bind, so the same view checks apply in both
    // cases.
    return bind(root);
  }

  /**
   * Binds a new instance of this view binding from an inflated view hierarchy.
   */
  @NonNull
  public static ActivityScanExportBinding bind(@NonNull View rootView) {
    // ----------------------------
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    // ----------------------------
    int id;
    // On a failed lookup, break jumps past the return to the code after this block. At that point
    // id still holds the ID that was last tried. Example: if btnBack and btnEditCells are found
    // but btnExcel is not, id equals R.id.btnExcel when the block is left.
    missingId: {
      // Lookups run in a fixed order and stop at the first missing view. Only that view is
      // reported, even if later ones are also absent.
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnEditCells;
      Button btnEditCells = ViewBindings.findChildViewById(rootView, id);
      if (btnEditCells == null) {
        break missingId;
      }

      id = R.id.btnExcel;
      Button btnExcel = ViewBindings.findChildViewById(rootView, id);
      if (btnExcel == null) {
        break missingId;
      }

      id = R.id.btnIdCard;
      Button btnIdCard = ViewBindings.findChildViewById(rootView, id);
      if (btnIdCard == null) {
        break missingId;
      }

      id = R.id.btnImages;
      Button btnImages = ViewBindings.findChildViewById(rootView, id);
      if (btnImages == null) {
        break missingId;
      }

      id = R.id.btnLongImg;
      Button btnLongImg = ViewBindings.findChildViewById(rootView, id);
      if (btnLongImg == null) {
        break missingId;
      }

      id = R.id.btnPdf;
      Button btnPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnPdf == null) {
        break missingId;
      }

      id = R.id.btnWord;
      Button btnWord = ViewBindings.findChildViewById(rootView, id);
      if (btnWord == null) {
        break missingId;
      }

      id = R.id.printOptions;
      LinearLayout printOptions = ViewBindings.findChildViewById(rootView, id);
      if (printOptions == null) {
        break missingId;
      }

      id = R.id.thumbRow;
      LinearLayout thumbRow = ViewBindings.findChildViewById(rootView, id);
      if (thumbRow == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tvWatermark;
      TextView tvWatermark = ViewBindings.findChildViewById(rootView, id);
      if (tvWatermark == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a ScrollView. This
      // applies even when every child view was found.
      return new ActivityScanExportBinding((ScrollView) rootView, btnBack, btnEditCells, btnExcel,
          btnIdCard, btnImages, btnLongImg, btnPdf, btnWord, printOptions, thumbRow, tvFileName,
          tvResult, tvWatermark);
    }
    // Turns the numeric ID left in id into its resource name, so the error names the missing view
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here right away, instead of leaving a null field for later code to hit.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
