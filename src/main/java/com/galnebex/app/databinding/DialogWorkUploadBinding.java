package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.R;

/**
 * 作品上传弹窗布局绑定类，
 * 自动生成自 dialog_work_upload.xml，
 * 包含作品标题输入框和预览图展示区域
 */
public final class DialogWorkUploadBinding implements ViewBinding {
  /** 弹窗根布局容器，为 LinearLayout，用于承载标题与预览图 */
  @NonNull
  private final LinearLayout rootView;

  /** 用户输入作品标题的编辑框 */
  @NonNull
  public final EditText etTitle;

  /** 显示当前上传图片的预览区域 */
  @NonNull
  public final ImageView preview;

  /**
   * Reached only through bind, after etTitle and preview are both found.
   */
  private DialogWorkUploadBinding(@NonNull LinearLayout rootView, @NonNull EditText etTitle,
      @NonNull ImageView preview) {
    this.rootView = rootView;
    this.etTitle = etTitle;
    this.preview = preview;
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
  public static DialogWorkUploadBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static DialogWorkUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the result stays the dialog's LinearLayout root, which
    // bind expects.
    View root = inflater.inflate(R.layout.dialog_work_upload, parent, false);
    // Callers passing true must also pass a parent; a null one throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds a new instance of this view binding from an inflated view hierarchy.
   */
  @NonNull
  public static DialogWorkUploadBinding bind(@NonNull View rootView) {
    // ----------------------------
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    // ----------------------------
    int id;
    // The ID of whichever lookup fails first stays in id and is turned into a name for the
    // NullPointerException.
    missingId: {
      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // Throws ClassCastException when the given root is not a LinearLayout.
      return new DialogWorkUploadBinding((LinearLayout) rootView, etTitle, preview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
