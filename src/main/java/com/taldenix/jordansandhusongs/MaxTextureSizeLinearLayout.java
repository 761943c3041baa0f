/*
 * Layout that, on its first draw, stores the canvas's maximum bitmap width and height in
 * MaxTextureSize's static fields when the canvas is hardware accelerated. Both constructors turn
 * drawing on so onDraw runs, and onDraw then turns it off.
 */
package com.taldenix.jordansandhusongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            // note: call before setWillNotDraw
            MaxTextureSize.maxWidth  = canvas.getMaximumBitmapWidth();
            MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Turned off even when no size was read, as on a software canvas, so only the first draw
        // can set the sizes.
        setWillNotDraw(true);
    }

}
