// Stand-in for the BlurView library: a plain FrameLayout with no blur renderer; the layout's
// translucent background shows instead of a blurred copy of the screen beneath.
package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Would blur rootView behind this view; nothing is drawn here. */
    public BlurView setupWith(ViewGroup rootView) {
        return this;
    }
}
