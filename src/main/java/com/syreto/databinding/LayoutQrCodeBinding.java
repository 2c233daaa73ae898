/*
 * Holds typed references to the views of the layout_qr_code layout: a TextView, three Buttons,
 * four Guidelines and a SurfaceView under a ConstraintLayout root. inflate creates the tree from
 * the resource and passes its root to bind. bind finds all nine children by id before it builds
 * the holder, so a binding either has every field set or is never created. The fields are public
 * and final, and getRoot exposes the root for placing the whole screen.
 */
package com.syreto.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syreto.R;

public final class LayoutQrCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView barcode;

  @NonNull
  public final Button btnLimpa;

  @NonNull
  public final Button btnSalva;

  @NonNull
  public final Button btnVolta;

  /**
   * Guidelines are bound like the other views even though they draw nothing; they only carry
   * positions that other views in the layout are constrained to.
   */
  @NonNull
  public final Guideline guidelineButtom;

  @NonNull
  public final Guideline guidelineLeft;

  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final Guideline guidelineTop;

  /**
   * The binding only keeps the reference; it does not create or manage the drawing surface this
   * view provides.
   */
  @NonNull
  public final SurfaceView surfaceView;

  /**
   * Private, so instances come only from bind, which has already checked that each argument was
   * found in the tree.
   */
  private LayoutQrCodeBinding(@NonNull ConstraintLayout rootView, @NonNull TextView barcode,
      @NonNull Button btnLimpa, @NonNull Button btnSalva, @NonNull Button btnVolta,
      @NonNull Guideline guidelineButtom, @NonNull Guideline guidelineLeft,
      @NonNull Guideline guidelineRight, @NonNull Guideline guidelineTop,
      @NonNull SurfaceView surfaceView) {
    this.rootView = rootView;
    this.barcode = barcode;
    this.btnLimpa = btnLimpa;
    this.btnSalva = btnSalva;
    this.btnVolta = btnVolta;
    this.guidelineButtom = guidelineButtom;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.guidelineTop = guidelineTop;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutQrCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a tree with no parent and no parent layout params; the caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so that parent only supplies layout params; attaching happens
    // through addView when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_qr_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutQrCodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The checks run barcode, the three buttons, the four guidelines, then surfaceView. id is
    // overwritten before each lookup, so after a break it names the view that was missing. If both
    // btn_salva and surfaceView are absent, only btn_salva is reported, because the block exits at
    // the first failure.
    missingId: {
      id = R.id.barcode;
      TextView barcode = ViewBindings.findChildViewById(rootView, id);
      if (barcode == null) {
        break missingId;
      }

      id = R.id.btn_limpa;
      Button btnLimpa = ViewBindings.findChildViewById(rootView, id);
      if (btnLimpa == null) {
        break missingId;
      }

      id = R.id.btn_salva;
      Button btnSalva = ViewBindings.findChildViewById(rootView, id);
      if (btnSalva == null) {
        break missingId;
      }

      id = R.id.btn_volta;
      Button btnVolta = ViewBindings.findChildViewById(rootView, id);
      if (btnVolta == null) {
        break missingId;
      }

      id = R.id.guideline_buttom;
      Guideline guidelineButtom = ViewBindings.findChildViewById(rootView, id);
      if (guidelineButtom == null) {
        break missingId;
      }

      id = R.id.guideline_left;
      Guideline guidelineLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLeft == null) {
        break missingId;
      }

      id = R.id.guideline_right;
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineRight == null) {
        break missingId;
      }

      id = R.id.guideline_top;
      Guideline guidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTop == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the root cast requires the layout's top
      // element to be a ConstraintLayout.
      return new LayoutQrCodeBinding((ConstraintLayout) rootView, barcode, btnLimpa, btnSalva,
          btnVolta, guidelineButtom, guidelineLeft, guidelineRight, guidelineTop, surfaceView);
    }
    // Converts the failing numeric id into its readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
