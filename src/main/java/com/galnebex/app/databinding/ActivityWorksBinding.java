package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;

/**
 * 作品页布局绑定类，
 * 自动生成自 activity_works.xml，
 * 提供对页面中各控件的直接访问能力，
 * 简化视图初始化过程
 */
public final class ActivityWorksBinding implements ViewBinding {
  /** 根视图，即整个作品页的顶层布局，此处为 LinearLayout */
  @NonNull
  private final LinearLayout rootView;

  /** 返回按钮 */
  @NonNull
  public final ImageButton btnBack;

  /** 上传作品按钮 */
  @NonNull
  public final Button btnUpload;

  /** 作品卡片的容器布局 */
  @NonNull
  public final LinearLayout grid;

  /** Tab 栏容器 */
  @NonNull
  public final LinearLayout tabRow;

  /** 无作品时显示的提示文本 */
  @NonNull
  public final TextView tvEmpty;

  /** 通知提示文本 */
  @NonNull
  public final TextView tvNotice;

  /**
   * Only bind calls this, and only once all six views are found.
   */
  private ActivityWorksBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnUpload, @NonNull LinearLayout grid, @NonNull LinearLayout tabRow,
      @NonNull TextView tvEmpty, @NonNull TextView tvNotice) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnUpload = btnUpload;
    this.grid = grid;
    this.tabRow = tabRow;
    this.tvEmpty = tvEmpty;
    this.tvNotice = tvNotice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of this view binding from a LayoutInflater.
   */
  @NonNull
  public static ActivityWorksBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent here, so the inflated root gets no layout params from a container.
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
  public static ActivityWorksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to inflate. Passing true would return parent instead of the
    // LinearLayout root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_works, parent, false);
    // Requires a non-null parent when true; a null parent throws here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds a new instance of this view binding from an inflated view hierarchy.
   */
  @NonNull
  public static ActivityWorksBinding bind(@NonNull View rootView) {
    // ----------------------------
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    // ----------------------------
    int id;
    // Views are looked up in field order. The first missing one ends the search, and its ID stays
    // in id for the message below.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.grid;
      LinearLayout grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.tabRow;
      LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
      if (tabRow == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvNotice;
      TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound root is not a LinearLayout.
      return new ActivityWorksBinding((LinearLayout) rootView, btnBack, btnUpload, grid, tabRow,
          tvEmpty, tvNotice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
