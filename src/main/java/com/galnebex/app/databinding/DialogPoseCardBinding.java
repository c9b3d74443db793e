package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;

/**
 * 姿势卡片弹窗的布局绑定类，
 * 自动生成自 dialog_pose_card.xml，
 * 提供姿势名称与拍摄建议的展示视图
 */
public final class DialogPoseCardBinding implements ViewBinding {
  /** 弹窗的根布局容器，为最外层的线性布局 */
  @NonNull
  private final LinearLayout rootView;

  /** 用于展示姿势名称 */
  @NonNull
  public final TextView tvCardPose;

  /** 用于展示拍摄建议 */
  @NonNull
  public final TextView tvCardTip;

  /**
   * Private: instances come only from bind, with both text views present.
   */
  private DialogPoseCardBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCardPose,
      @NonNull TextView tvCardTip) {
    this.rootView = rootView;
    this.tvCardPose = tvCardPose;
    this.tvCardTip = tvCardTip;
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
  public static DialogPoseCardBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static DialogPoseCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the card's root instead of parent, while parent
    // still shapes its layout params.
    View root = inflater.inflate(R.layout.dialog_pose_card, parent, false);
    // A true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds a new instance of this view binding from an inflated view hierarchy.
   */
  @NonNull
  public static DialogPoseCardBinding bind(@NonNull View rootView) {
    // ----------------------------
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    // ----------------------------
    int id;
    // If tvCardPose is missing, tvCardTip is never looked up and the error names tvCardPose.
    missingId: {
      id = R.id.tvCardPose;
      TextView tvCardPose = ViewBindings.findChildViewById(rootView, id);
      if (tvCardPose == null) {
        break missingId;
      }

      id = R.id.tvCardTip;
      TextView tvCardTip = ViewBindings.findChildViewById(rootView, id);
      if (tvCardTip == null) {
        break missingId;
      }

      // A root that is not a LinearLayout causes a ClassCastException here.
      return new DialogPoseCardBinding((LinearLayout) rootView, tvCardPose, tvCardTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
