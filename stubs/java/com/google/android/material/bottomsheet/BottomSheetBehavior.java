// Stand-in for Material's BottomSheetBehavior: it applies the peek height and the state plainly to
// its sheet, with no drag, fling or animation.
package com.google.android.material.bottomsheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HALF_EXPANDED = 6;

    private final V sheet;

    BottomSheetBehavior(V sheet) {
        this.sheet = sheet;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || ((CoordinatorLayout.LayoutParams) params).behavior == null) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
        }
        return (BottomSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) params).behavior;
    }

    public void setPeekHeight(int peekHeight) {
        sheet.setMinimumHeight(peekHeight);
    }

    /** Expanded shows the whole sheet; half expanded moves it down by half its height. */
    public void setState(int state) {
        int height = sheet.getLayoutParams().height;
        sheet.setTranslationY(state == STATE_HALF_EXPANDED && height > 0 ? height / 2f : 0f);
    }
}
