/*
 * A RectF subclass whose constructors only forward to RectF. It adds public draw coordinates and a
 * second rectangle, which callers fill in themselves.
 */
package com.brinebex.videomaker.chartlet.bean;

import android.graphics.Rect;
import android.graphics.RectF;

public class JRectF extends RectF {

    public float drawLeft;
    public float drawTop;
    public float drawRight;
    public float drawBottom;
    public RectF drawRect;

    public JRectF() {
        super();
    }

    public JRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public JRectF(RectF r) {
        super(r);
    }

    public JRectF(Rect r) {
        super(r);
    }
}
