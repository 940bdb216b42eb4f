/*
 * Keeps one off-screen bitmap and its canvas, sized to the view. Callers draw on the canvas from
 * getCanvas() and then call commit() to copy the bitmap onto the surface. Both methods lock on the
 * drawer, so a commit never copies a bitmap while getCanvas is replacing it. Drawing on the
 * returned canvas is not covered by that lock.
 */
package com.lannerio.resgrader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Draws frames for a SurfaceView from any thread. Each frame is drawn into a bitmap of the
 * view's size, so drawing works before the surface exists; commit() puts it onto the surface
 * when the surface can be locked. */
public class SurfaceDrawer {
    public Paint paint = new Paint();
    private SurfaceView view;
    private Bitmap frame;
    private Canvas canvas;

    public SurfaceDrawer(SurfaceView view){
        this.view = view;
    }

    /** The view's size, 0 until it is laid out. */
    public int getWidth(){
        return view.getWidth();
    }
    public int getHeight(){
        return view.getHeight();
    }

    /** A canvas to draw the next frame on. */
    public synchronized Canvas getCanvas(){
        // At least 1 by 1, because a bitmap cannot have zero size; before layout the view reports
        // 0 and a 1x1 frame is made.
        int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
        // A size change creates a new blank bitmap and canvas, so anything drawn on the old canvas
        // is lost.
        if(frame == null || frame.getWidth() != w || frame.getHeight() != h){
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(frame);
        }
        return canvas;
    }

    /** Shows the frame drawn since getCanvas() on the surface. */
    public synchronized void commit(){
        SurfaceHolder holder = view.getHolder();
        Canvas surface = holder.lockCanvas();
        // lockCanvas returns null while the surface does not exist; the frame is kept and can be
        // shown by a later commit.
        if(surface == null) return;
        // getCanvas must have been called at least once so that frame exists.
        surface.drawBitmap(frame, 0, 0, null);
        holder.unlockCanvasAndPost(surface);
    }
}
