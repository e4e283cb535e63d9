// Stand-in for Material's BottomSheetDialog: a plain Dialog whose content sits in a sheet frame
// (id design_bottom_sheet) at the bottom of a CoordinatorLayout, with no drag or animation.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.R;

public class BottomSheetDialog extends Dialog {
    private final AppCompatDelegate delegate = new AppCompatDelegate(this);

    public BottomSheetDialog(Context context) {
        super(context);
    }

    @Override
    public void setContentView(View view) {
        CoordinatorLayout coordinator = new CoordinatorLayout(getContext());
        FrameLayout sheet = new FrameLayout(getContext());
        sheet.setId(R.id.design_bottom_sheet);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.behavior = new BottomSheetBehavior<>(sheet);
        coordinator.addView(sheet, params);
        sheet.addView(view);
        super.setContentView(coordinator);
    }

    public AppCompatDelegate getDelegate() {
        return delegate;
    }
}
