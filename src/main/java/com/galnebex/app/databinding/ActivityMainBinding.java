/*
 * Holds typed references to the views of the activity_main layout, so callers can use fields
 * instead of looking views up by id. The inflate overloads turn the layout into a view tree and
 * pass its root to bind. bind looks up each required child by id in a fixed order. It then either
 * builds the holder from all of them or throws, naming the first id it could not find. Once built,
 * an instance only keeps the references it was given and never searches the tree again, so later
 * changes to the tree are not reflected in its fields.
 */
package com.galnebex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnebex.app.PoseOverlayView;
import com.galnebex.app.R;

/**
 * Immutable holder: every field is final and set once in the private constructor, so the only way
 * to get an instance is through bind, directly or via inflate.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root handed to bind, kept private and exposed through getRoot with its concrete
   * FrameLayout type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each field's declared class must match, or be a superclass of, the class the layout gives that
   * id. Otherwise the typed assignment in bind fails with a ClassCastException, because the
   * generic lookup result is checked only when it is stored in a variable of that type.
   */
  @NonNull
  public final Button btnBench;

  @NonNull
  public final ImageButton btnDebug;

  @NonNull
  public final ImageButton btnFlash;

  @NonNull
  public final ImageButton btnFlip;

  @NonNull
  public final ImageButton btnGallery;

  @NonNull
  public final ImageButton btnGrid;

  @NonNull
  public final ImageButton btnHomeBack;

  @NonNull
  public final Button btnInvite;

  @NonNull
  public final Button btnMember;

  @NonNull
  public final Button btnMirror;

  @NonNull
  public final Button btnMirrorExit;

  @NonNull
  public final Button btnMirrorShutter;

  @NonNull
  public final Button btnNextPack;

  @NonNull
  public final ImageButton btnShutter;

  @NonNull
  public final Button btnToggleAutoShutter;

  @NonNull
  public final Button btnToggleCoach;

  @NonNull
  public final Button btnToggleFeedback;

  @NonNull
  public final Button btnToggleGrid;

  @NonNull
  public final LinearLayout coachBar;

  /**
   * Declared as plain View, so any view class under this id satisfies the lookup, but only View
   * methods are reachable without a cast.
   */
  @NonNull
  public final View coachDot;

  @NonNull
  public final LinearLayout coachRow;

  @NonNull
  public final LinearLayout debugPanel;

  @NonNull
  public final LinearLayout expandPanel;

  /**
   * One of three PoseOverlayView fields, alongside mirrorOverlay and overlayView; each is a
   * separate view found under its own id, so drawing on one does not affect the others.
   */
  @NonNull
  public final PoseOverlayView guideOverlay;

  @NonNull
  public final LinearLayout guidePane;

  @NonNull
  public final PoseOverlayView mirrorOverlay;

  /**
   * Unlike the other panes, which are LinearLayouts, this one is typed as a FrameLayout; changing
   * the layout's container class requires changing this type too.
   */
  @NonNull
  public final FrameLayout mirrorPane;

  @NonNull
  public final PoseOverlayView overlayView;

  @NonNull
  public final LinearLayout posePickRow;

  /**
   * CameraX preview surface; the binding only stores it, and camera setup is up to the code that
   * uses it.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ProgressBar progressAlignment;

  @NonNull
  public final LinearLayout sceneTabRow;

  /**
   * silScroll and silStrip are found independently from the root, not through each other, so the
   * binding does not check that the strip sits inside the scroll view.
   */
  @NonNull
  public final HorizontalScrollView silScroll;

  @NonNull
  public final LinearLayout silStrip;

  @NonNull
  public final LinearLayout topCapsule;

  @NonNull
  public final TextView tvAlignDiff;

  @NonNull
  public final TextView tvBright;

  @NonNull
  public final TextView tvCamExt;

  @NonNull
  public final TextView tvCoachTip;

  @NonNull
  public final TextView tvDeviceMode;

  @NonNull
  public final TextView tvGuideInstr;

  @NonNull
  public final TextView tvGuidePose;

  @NonNull
  public final TextView tvGuideTitle;

  @NonNull
  public final TextView tvInstruction;

  @NonNull
  public final TextView tvLevel;

  @NonNull
  public final TextView tvLightMeter;

  @NonNull
  public final TextView tvMember;

  @NonNull
  public final TextView tvMirrorCoach;

  @NonNull
  public final TextView tvMirrorInstr;

  @NonNull
  public final TextView tvMirrorPhotographer;

  @NonNull
  public final TextView tvMirrorPose;

  @NonNull
  public final TextView tvMirrorReady;

  @NonNull
  public final TextView tvPanelHint;

  @NonNull
  public final TextView tvPerf;

  @NonNull
  public final TextView tvPoseCard;

  @NonNull
  public final TextView tvPoseName;

  @NonNull
  public final TextView tvPosture;

  @NonNull
  public final TextView tvScan;

  @NonNull
  public final TextView tvScene;

  @NonNull
  public final TextView tvShake;

  @NonNull
  public final TextView tvVlm;

  @NonNull
  public final TextView tvVlmMode;

  /**
   * tvZoom1, tvZoom2 and tvZoom4 are distinct text views, each with its own id; zoomBar is a
   * separate LinearLayout field looked up last.
   */
  @NonNull
  public final TextView tvZoom1;

  @NonNull
  public final TextView tvZoom2;

  @NonNull
  public final TextView tvZoom4;

  @NonNull
  public final LinearLayout zoomBar;

  /**
   * Parameters follow the field order exactly. Many share a type, such as TextView or
   * LinearLayout, so swapping two arguments of the same type would still compile but would bind
   * fields to the wrong views.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnBench,
      @NonNull ImageButton btnDebug, @NonNull ImageButton btnFlash, @NonNull ImageButton btnFlip,
      @NonNull ImageButton btnGallery, @NonNull ImageButton btnGrid,
      @NonNull ImageButton btnHomeBack, @NonNull Button btnInvite, @NonNull Button btnMember,
      @NonNull Button btnMirror, @NonNull Button btnMirrorExit, @NonNull Button btnMirrorShutter,
      @NonNull Button btnNextPack, @NonNull ImageButton btnShutter,
      @NonNull Button btnToggleAutoShutter, @NonNull Button btnToggleCoach,
      @NonNull Button btnToggleFeedback, @NonNull Button btnToggleGrid,
      @NonNull LinearLayout coachBar, @NonNull View coachDot, @NonNull LinearLayout coachRow,
      @NonNull LinearLayout debugPanel, @NonNull LinearLayout expandPanel,
      @NonNull PoseOverlayView guideOverlay, @NonNull LinearLayout guidePane,
      @NonNull PoseOverlayView mirrorOverlay, @NonNull FrameLayout mirrorPane,
      @NonNull PoseOverlayView overlayView, @NonNull LinearLayout posePickRow,
      @NonNull PreviewView previewView, @NonNull ProgressBar progressAlignment,
      @NonNull LinearLayout sceneTabRow, @NonNull HorizontalScrollView silScroll,
      @NonNull LinearLayout silStrip, @NonNull LinearLayout topCapsule,
      @NonNull TextView tvAlignDiff, @NonNull TextView tvBright, @NonNull TextView tvCamExt,
      @NonNull TextView tvCoachTip, @NonNull TextView tvDeviceMode,
      @NonNull TextView tvGuideInstr, @NonNull TextView tvGuidePose,
      @NonNull TextView tvGuideTitle, @NonNull TextView tvInstruction, @NonNull TextView tvLevel,
      @NonNull TextView tvLightMeter, @NonNull TextView tvMember,
      @NonNull TextView tvMirrorCoach, @NonNull TextView tvMirrorInstr,
      @NonNull TextView tvMirrorPhotographer, @NonNull TextView tvMirrorPose,
      @NonNull TextView tvMirrorReady, @NonNull TextView tvPanelHint, @NonNull TextView tvPerf,
      @NonNull TextView tvPoseCard, @NonNull TextView tvPoseName, @NonNull TextView tvPosture,
      @NonNull TextView tvScan, @NonNull TextView tvScene, @NonNull TextView tvShake,
      @NonNull TextView tvVlm, @NonNull TextView tvVlmMode, @NonNull TextView tvZoom1,
      @NonNull TextView tvZoom2, @NonNull TextView tvZoom4, @NonNull LinearLayout zoomBar) {
    // Plain assignments with no null checks; the NonNull contract is kept because bind only calls
    // this after every lookup has returned a non-null view.
    this.rootView = rootView;
    this.btnBench = btnBench;
    this.btnDebug = btnDebug;
    this.btnFlash = btnFlash;
    this.btnFlip = btnFlip;
    this.btnGallery = btnGallery;
    this.btnGrid = btnGrid;
    this.btnHomeBack = btnHomeBack;
    this.btnInvite = btnInvite;
    this.btnMember = btnMember;
    this.btnMirror = btnMirror;
    this.btnMirrorExit = btnMirrorExit;
    this.btnMirrorShutter = btnMirrorShutter;
    this.btnNextPack = btnNextPack;
    this.btnShutter = btnShutter;
    this.btnToggleAutoShutter = btnToggleAutoShutter;
    this.btnToggleCoach = btnToggleCoach;
    this.btnToggleFeedback = btnToggleFeedback;
    this.btnToggleGrid = btnToggleGrid;
    this.coachBar = coachBar;
    this.coachDot = coachDot;
    this.coachRow = coachRow;
    this.debugPanel = debugPanel;
    this.expandPanel = expandPanel;
    this.guideOverlay = guideOverlay;
    this.guidePane = guidePane;
    this.mirrorOverlay = mirrorOverlay;
    this.mirrorPane = mirrorPane;
    this.overlayView = overlayView;
    this.posePickRow = posePickRow;
    this.previewView = previewView;
    this.progressAlignment = progressAlignment;
    this.sceneTabRow = sceneTabRow;
    this.silScroll = silScroll;
    this.silStrip = silStrip;
    this.topCapsule = topCapsule;
    this.tvAlignDiff = tvAlignDiff;
    this.tvBright = tvBright;
    this.tvCamExt = tvCamExt;
    this.tvCoachTip = tvCoachTip;
    this.tvDeviceMode = tvDeviceMode;
    this.tvGuideInstr = tvGuideInstr;
    this.tvGuidePose = tvGuidePose;
    this.tvGuideTitle = tvGuideTitle;
    this.tvInstruction = tvInstruction;
    this.tvLevel = tvLevel;
    this.tvLightMeter = tvLightMeter;
    this.tvMember = tvMember;
    this.tvMirrorCoach = tvMirrorCoach;
    this.tvMirrorInstr = tvMirrorInstr;
    this.tvMirrorPhotographer = tvMirrorPhotographer;
    this.tvMirrorPose = tvMirrorPose;
    this.tvMirrorReady = tvMirrorReady;
    this.tvPanelHint = tvPanelHint;
    this.tvPerf = tvPerf;
    this.tvPoseCard = tvPoseCard;
    this.tvPoseName = tvPoseName;
    this.tvPosture = tvPosture;
    this.tvScan = tvScan;
    this.tvScene = tvScene;
    this.tvShake = tvShake;
    this.tvVlm = tvVlm;
    this.tvVlmMode = tvVlmMode;
    this.tvZoom1 = tvZoom1;
    this.tvZoom2 = tvZoom2;
    this.tvZoom4 = tvZoom4;
    this.zoomBar = zoomBar;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout through a covariant override, so callers
   * get the root's real class without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object passed to bind, not a copy or a fresh lookup.
    return rootView;
  }

  /**
   * Uses no parent and no attach. With a null parent, LayoutInflater cannot build layout params
   * for the root, so the root's layout_* attributes take effect only after the caller adds the
   * root to a container, for example via setContentView(getRoot()).
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the three-argument overload so inflation and binding follow a single path.
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, supplies layout params for the inflated root. Passing attachToParent
   * true with a null parent fails with a NullPointerException at addView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. With true, LayoutInflater returns the parent
    // instead of the layout's own root, and bind needs the layout root to cast to FrameLayout and
    // search beneath.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching by hand after inflation gives the same end result as attaching during inflate,
    // while keeping the returned root as the layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing-view exception from bind propagates to the caller. If attachToParent was true,
    // the root has already been added to the parent by that point.
    return bind(root);
  }

  /**
   * Precondition: rootView must be the root of an activity_main tree and a FrameLayout. A
   * non-FrameLayout root passes every lookup and then fails with a ClassCastException at the
   * constructor call.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // Labeled block: any break skips the return at its end and falls through to the error path
    // below, so a missing view never yields a partly filled binding.
    missingId: {
      // Lookups run in field order, so only the first missing id in that order is reported. For
      // example, if both tvScan and zoomBar were absent, the message would name tvScan, because
      // zoomBar is never reached.
      id = R.id.btnBench;
      // ViewBindings.findChildViewById searches the views below rootView, not rootView itself, so
      // an id placed on the root element would come back null here.
      Button btnBench = ViewBindings.findChildViewById(rootView, id);
      if (btnBench == null) {
        // Leaves id holding R.id.btnBench, which is exactly the value the error path turns into a
        // resource name.
        break missingId;
      }

      id = R.id.btnDebug;
      ImageButton btnDebug = ViewBindings.findChildViewById(rootView, id);
      if (btnDebug == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      ImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnFlip;
      ImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      ImageButton btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btnGrid;
      ImageButton btnGrid = ViewBindings.findChildViewById(rootView, id);
      if (btnGrid == null) {
        break missingId;
      }

      id = R.id.btnHomeBack;
      ImageButton btnHomeBack = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeBack == null) {
        break missingId;
      }

      id = R.id.btnInvite;
      Button btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btnMember;
      Button btnMember = ViewBindings.findChildViewById(rootView, id);
      if (btnMember == null) {
        break missingId;
      }

      id = R.id.btnMirror;
      Button btnMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnMirror == null) {
        break missingId;
      }

      id = R.id.btnMirrorExit;
      Button btnMirrorExit = ViewBindings.findChildViewById(rootView, id);
      if (btnMirrorExit == null) {
        break missingId;
      }

      id = R.id.btnMirrorShutter;
      Button btnMirrorShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnMirrorShutter == null) {
        break missingId;
      }

      id = R.id.btnNextPack;
      Button btnNextPack = ViewBindings.findChildViewById(rootView, id);
      if (btnNextPack == null) {
        break missingId;
      }

      id = R.id.btnShutter;
      ImageButton btnShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnShutter == null) {
        break missingId;
      }

      id = R.id.btnToggleAutoShutter;
      Button btnToggleAutoShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAutoShutter == null) {
        break missingId;
      }

      id = R.id.btnToggleCoach;
      Button btnToggleCoach = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleCoach == null) {
        break missingId;
      }

      id = R.id.btnToggleFeedback;
      Button btnToggleFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleFeedback == null) {
        break missingId;
      }

      id = R.id.btnToggleGrid;
      Button btnToggleGrid = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleGrid == null) {
        break missingId;
      }

      id = R.id.coachBar;
      LinearLayout coachBar = ViewBindings.findChildViewById(rootView, id);
      if (coachBar == null) {
        break missingId;
      }

      id = R.id.coachDot;
      // Stored as View, so this lookup succeeds for any view class carrying this id.
      View coachDot = ViewBindings.findChildViewById(rootView, id);
      if (coachDot == null) {
        break missingId;
      }

      id = R.id.coachRow;
      LinearLayout coachRow = ViewBindings.findChildViewById(rootView, id);
      if (coachRow == null) {
        break missingId;
      }

      id = R.id.debugPanel;
      LinearLayout debugPanel = ViewBindings.findChildViewById(rootView, id);
      if (debugPanel == null) {
        break missingId;
      }

      id = R.id.expandPanel;
      LinearLayout expandPanel = ViewBindings.findChildViewById(rootView, id);
      if (expandPanel == null) {
        break missingId;
      }

      id = R.id.guideOverlay;
      // Typed as PoseOverlayView; a plain View or another class under this id would fail at this
      // assignment with a ClassCastException rather than break to the missing-id path.
      PoseOverlayView guideOverlay = ViewBindings.findChildViewById(rootView, id);
      if (guideOverlay == null) {
        break missingId;
      }

      id = R.id.guidePane;
      LinearLayout guidePane = ViewBindings.findChildViewById(rootView, id);
      if (guidePane == null) {
        break missingId;
      }

      id = R.id.mirrorOverlay;
      PoseOverlayView mirrorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (mirrorOverlay == null) {
        break missingId;
      }

      id = R.id.mirrorPane;
      FrameLayout mirrorPane = ViewBindings.findChildViewById(rootView, id);
      if (mirrorPane == null) {
        break missingId;
      }

      id = R.id.overlayView;
      PoseOverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.posePickRow;
      LinearLayout posePickRow = ViewBindings.findChildViewById(rootView, id);
      if (posePickRow == null) {
        break missingId;
      }

      id = R.id.previewView;
      // A null here means the id is absent from the tree; a present view of the wrong class throws
      // instead of reaching the break.
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.progressAlignment;
      ProgressBar progressAlignment = ViewBindings.findChildViewById(rootView, id);
      if (progressAlignment == null) {
        break missingId;
      }

      id = R.id.sceneTabRow;
      LinearLayout sceneTabRow = ViewBindings.findChildViewById(rootView, id);
      if (sceneTabRow == null) {
        break missingId;
      }

      id = R.id.silScroll;
      // Assigned as HorizontalScrollView; a vertical ScrollView under this id would not match and
      // would throw on assignment.
      HorizontalScrollView silScroll = ViewBindings.findChildViewById(rootView, id);
      if (silScroll == null) {
        break missingId;
      }

      id = R.id.silStrip;
      LinearLayout silStrip = ViewBindings.findChildViewById(rootView, id);
      if (silStrip == null) {
        break missingId;
      }

      id = R.id.topCapsule;
      LinearLayout topCapsule = ViewBindings.findChildViewById(rootView, id);
      if (topCapsule == null) {
        break missingId;
      }

      id = R.id.tvAlignDiff;
      TextView tvAlignDiff = ViewBindings.findChildViewById(rootView, id);
      if (tvAlignDiff == null) {
        break missingId;
      }

      id = R.id.tvBright;
      TextView tvBright = ViewBindings.findChildViewById(rootView, id);
      if (tvBright == null) {
        break missingId;
      }

      id = R.id.tvCamExt;
      TextView tvCamExt = ViewBindings.findChildViewById(rootView, id);
      if (tvCamExt == null) {
        break missingId;
      }

      id = R.id.tvCoachTip;
      TextView tvCoachTip = ViewBindings.findChildViewById(rootView, id);
      if (tvCoachTip == null) {
        break missingId;
      }

      id = R.id.tvDeviceMode;
      TextView tvDeviceMode = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceMode == null) {
        break missingId;
      }

      id = R.id.tvGuideInstr;
      TextView tvGuideInstr = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideInstr == null) {
        break missingId;
      }

      id = R.id.tvGuidePose;
      TextView tvGuidePose = ViewBindings.findChildViewById(rootView, id);
      if (tvGuidePose == null) {
        break missingId;
      }

      id = R.id.tvGuideTitle;
      TextView tvGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideTitle == null) {
        break missingId;
      }

      id = R.id.tvInstruction;
      TextView tvInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvInstruction == null) {
        break missingId;
      }

      id = R.id.tvLevel;
      TextView tvLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel == null) {
        break missingId;
      }

      id = R.id.tvLightMeter;
      TextView tvLightMeter = ViewBindings.findChildViewById(rootView, id);
      if (tvLightMeter == null) {
        break missingId;
      }

      id = R.id.tvMember;
      TextView tvMember = ViewBindings.findChildViewById(rootView, id);
      if (tvMember == null) {
        break missingId;
      }

      id = R.id.tvMirrorCoach;
      TextView tvMirrorCoach = ViewBindings.findChildViewById(rootView, id);
      if (tvMirrorCoach == null) {
        break missingId;
      }

      id = R.id.tvMirrorInstr;
      TextView tvMirrorInstr = ViewBindings.findChildViewById(rootView, id);
      if (tvMirrorInstr == null) {
        break missingId;
      }

      id = R.id.tvMirrorPhotographer;
      TextView tvMirrorPhotographer = ViewBindings.findChildViewById(rootView, id);
      if (tvMirrorPhotographer == null) {
        break missingId;
      }

      id = R.id.tvMirrorPose;
      TextView tvMirrorPose = ViewBindings.findChildViewById(rootView, id);
      if (tvMirrorPose == null) {
        break missingId;
      }

      id = R.id.tvMirrorReady;
      TextView tvMirrorReady = ViewBindings.findChildViewById(rootView, id);
      if (tvMirrorReady == null) {
        break missingId;
      }

      id = R.id.tvPanelHint;
      TextView tvPanelHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelHint == null) {
        break missingId;
      }

      id = R.id.tvPerf;
      TextView tvPerf = ViewBindings.findChildViewById(rootView, id);
      if (tvPerf == null) {
        break missingId;
      }

      id = R.id.tvPoseCard;
      TextView tvPoseCard = ViewBindings.findChildViewById(rootView, id);
      if (tvPoseCard == null) {
        break missingId;
      }

      id = R.id.tvPoseName;
      TextView tvPoseName = ViewBindings.findChildViewById(rootView, id);
      if (tvPoseName == null) {
        break missingId;
      }

      id = R.id.tvPosture;
      TextView tvPosture = ViewBindings.findChildViewById(rootView, id);
      if (tvPosture == null) {
        break missingId;
      }

      id = R.id.tvScan;
      TextView tvScan = ViewBindings.findChildViewById(rootView, id);
      if (tvScan == null) {
        break missingId;
      }

      id = R.id.tvScene;
      TextView tvScene = ViewBindings.findChildViewById(rootView, id);
      if (tvScene == null) {
        break missingId;
      }

      id = R.id.tvShake;
      TextView tvShake = ViewBindings.findChildViewById(rootView, id);
      if (tvShake == null) {
        break missingId;
      }

      id = R.id.tvVlm;
      TextView tvVlm = ViewBindings.findChildViewById(rootView, id);
      if (tvVlm == null) {
        break missingId;
      }

      id = R.id.tvVlmMode;
      TextView tvVlmMode = ViewBindings.findChildViewById(rootView, id);
      if (tvVlmMode == null) {
        break missingId;
      }

      id = R.id.tvZoom1;
      TextView tvZoom1 = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom1 == null) {
        break missingId;
      }

      id = R.id.tvZoom2;
      TextView tvZoom2 = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom2 == null) {
        break missingId;
      }

      id = R.id.tvZoom4;
      TextView tvZoom4 = ViewBindings.findChildViewById(rootView, id);
      if (tvZoom4 == null) {
        break missingId;
      }

      id = R.id.zoomBar;
      // Last lookup in the sequence; if it fails, the reported name is zoomBar even though every
      // earlier view was found.
      LinearLayout zoomBar = ViewBindings.findChildViewById(rootView, id);
      if (zoomBar == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The cast to FrameLayout happens here,
      // after all lookups, so a wrong root class is reported as a ClassCastException, not as a
      // missing id.
      return new ActivityMainBinding((FrameLayout) rootView, btnBench, btnDebug, btnFlash, btnFlip,
          btnGallery, btnGrid, btnHomeBack, btnInvite, btnMember, btnMirror, btnMirrorExit,
          btnMirrorShutter, btnNextPack, btnShutter, btnToggleAutoShutter, btnToggleCoach,
          btnToggleFeedback, btnToggleGrid, coachBar, coachDot, coachRow, debugPanel, expandPanel,
          guideOverlay, guidePane, mirrorOverlay, mirrorPane, overlayView, posePickRow, previewView,
          progressAlignment, sceneTabRow, silScroll, silStrip, topCapsule, tvAlignDiff, tvBright,
          tvCamExt, tvCoachTip, tvDeviceMode, tvGuideInstr, tvGuidePose, tvGuideTitle,
          tvInstruction, tvLevel, tvLightMeter, tvMember, tvMirrorCoach, tvMirrorInstr,
          tvMirrorPhotographer, tvMirrorPose, tvMirrorReady, tvPanelHint, tvPerf, tvPoseCard,
          tvPoseName, tvPosture, tvScan, tvScene, tvShake, tvVlm, tvVlmMode, tvZoom1, tvZoom2,
          tvZoom4, zoomBar);
    }
    // id still holds the value assigned just before the failing lookup, because each break
    // directly follows its own assignment. getResourceName returns the package:type/entry form,
    // for example com.galnebex.app:id/tvScan, and throws Resources.NotFoundException if the id is
    // unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying the full resource name, so the failure names the
    // absent view instead of surfacing later as a null field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
