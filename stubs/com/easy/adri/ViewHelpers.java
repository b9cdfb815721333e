// Stand-in for the "easy adri" helper library's ViewHelpers.
package com.easy.adri;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewHelpers {

    /**
     * Calls cb at once when the view already has a size, otherwise once after its next layout.
     */
    public static void whenViewHasLayout(final View view, final JavaHelpers.Callback cb) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            cb.call();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cb.call();
            }
        });
    }
}
