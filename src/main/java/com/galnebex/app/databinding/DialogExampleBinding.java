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

/**
 * 示例弹窗的布局绑定类，
 * 对应布局文件：dialog_example.xml，
 * 用于管理示例界面中的各个视图组件，包括图片、文字说明、操作按钮等
 */
public final class DialogExampleBinding implements ViewBinding {
  /** 根视图容器，类型为 LinearLayout */
  @NonNull
  private final LinearLayout rootView;

  /** “下一张”按钮 */
  @NonNull
  public final Button btnNext;

  /** “上一张”按钮 */
  @NonNull
  public final Button btnPrev;

  /** “使用”按钮 */
  @NonNull
  public final Button btnUse;

  /** 示例主图 */
  @NonNull
  public final ImageView ivHero;

  /** 示例小图行容器 */
  @NonNull
  public final LinearLayout rowShots;

  /** AI 标签文本 */
  @NonNull
  public final TextView tvAiLabel;

  /** 构图说明文字 */
  @NonNull
  public final TextView tvComposition;

  /** 示例标题文本 */
  @NonNull
  public final TextView tvTitle;

  /**
   * Constructed only from bind, so no field is ever null.
   */
  private DialogExampleBinding(@NonNull LinearLayout rootView, @NonNull Button btnNext,
      @NonNull Button btnPrev, @NonNull Button btnUse, @NonNull ImageView ivHero,
      @NonNull LinearLayout rowShots, @NonNull TextView tvAiLabel, @NonNull TextView tvComposition,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnUse = btnUse;
    this.ivHero = ivHero;
    this.rowShots = rowShots;
    this.tvAiLabel = tvAiLabel;
    this.tvComposition = tvComposition;
    this.tvTitle = tvTitle;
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
  public static DialogExampleBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching.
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
  public static DialogExampleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so the returned view is the dialog's own LinearLayout root. The parent,
    // if any, only supplies layout params here and is attached separately below.
    View root = inflater.inflate(R.layout.dialog_example, parent, false);
    // Setting attachToParent with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds a new instance of this view binding from an inflated view hierarchy.
   */
  @NonNull
  public static DialogExampleBinding bind(@NonNull View rootView) {
    // ----------------------------
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    // ----------------------------
    int id;
    // Eight views are required and checked in order from btnNext to tvTitle. For example, if
    // btnUse is absent, id holds R.id.btnUse when the break runs, and ivHero onward is not
    // searched.
    missingId: {
      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      Button btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnUse;
      Button btnUse = ViewBindings.findChildViewById(rootView, id);
      if (btnUse == null) {
        break missingId;
      }

      id = R.id.ivHero;
      ImageView ivHero = ViewBindings.findChildViewById(rootView, id);
      if (ivHero == null) {
        break missingId;
      }

      id = R.id.rowShots;
      LinearLayout rowShots = ViewBindings.findChildViewById(rootView, id);
      if (rowShots == null) {
        break missingId;
      }

      id = R.id.tvAiLabel;
      TextView tvAiLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAiLabel == null) {
        break missingId;
      }

      id = R.id.tvComposition;
      TextView tvComposition = ViewBindings.findChildViewById(rootView, id);
      if (tvComposition == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new DialogExampleBinding((LinearLayout) rootView, btnNext, btnPrev, btnUse, ivHero,
          rowShots, tvAiLabel, tvComposition, tvTitle);
    }
    // The name comes from the resource table, so the message shows the ID's name rather than its
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
