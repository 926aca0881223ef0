// Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView library, not served by any
// registry here). A plain ImageView: it does not zoom, so the zoom limits it is given change nothing.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinimumScale(float minimumScale) {
    }

    public void setMaximumScale(float maximumScale) {
    }
}
