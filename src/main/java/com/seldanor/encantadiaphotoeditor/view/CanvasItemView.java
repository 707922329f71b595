/*
 * Draws one movable bitmap on a view the size of the canvas, keeping its position, scale and
 * rotation in itemMatrix, which drawing, hit tests and handle placement all read. A touch is
 * routed at ACTION_DOWN to the delete handle, the resize handle or the item body, and the chosen
 * mode steers the moves that follow until the finger lifts. The ItemListener is told when the item
 * should be deleted, raised or put in edit, so a subclass's setOperationListener must have set it
 * before the first touch on the item.
 */
package com.seldanor.encantadiaphotoeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.seldanor.encantadiaphotoeditor.R;

/**
 * An item on the editor's canvas, the base of StickerView and BubbleTextView. It fills the canvas
 * and draws its bitmap through a matrix, starting centred. In edit it draws a frame round the
 * item, a delete handle at the top-left corner and a resize handle at the bottom-right one.
 * Touches outside the item and its handles return false, so the views beneath get them.
 */
public abstract class CanvasItemView<V extends CanvasItemView<V>> extends ImageView {
    /**
     * What the current gesture does to itemMatrix; set at ACTION_DOWN and back to NONE at
     * ACTION_UP or ACTION_CANCEL.
     */
    private static final int NONE = 0, DRAG = 1, RESIZE = 2;
    protected ItemListener<V> listener;
    protected Bitmap mBitmap;
    protected final Matrix itemMatrix = new Matrix();
    private final Bitmap deleteBitmap, resizeBitmap;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    /**
     * placed stops a later layout from re-centring the item; moved records that the finger went
     * past touchSlop; wasInEdit is the edit state as the gesture began.
     */
    private boolean isInEdit, placed, moved, wasInEdit;
    private int mode = NONE;
    private float downX, downY, lastX, lastY;

    CanvasItemView(Context context) {
        super(context);
        deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete);
        resizeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_resize);
        framePaint.setColor(Color.rgb(255, 193, 7));
        framePaint.setStrokeWidth(2);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        place();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setInEdit(boolean isInEdit) {
        this.isInEdit = isInEdit;
        invalidate();
    }

    /** A tap on the item while it is in edit. */
    protected void notifyClick() {
    }

    /** Draws what lies on the bitmap, through itemMatrix. */
    protected void drawContent(Canvas canvas) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    /**
     * Centres once, after both the bitmap and the view's size are known: on a 300x200 view a
     * 100x80 bitmap is moved to (100, 60). A bitmap set after that keeps the current matrix.
     */
    private void place() {
        if (!placed && mBitmap != null && getWidth() > 0) {
            itemMatrix.setTranslate((getWidth() - mBitmap.getWidth()) / 2f, (getHeight() - mBitmap.getHeight()) / 2f);
            placed = true;
        }
    }

    /** The bitmap's corners on the canvas: top-left, top-right, bottom-right, bottom-left. */
    private float[] corners() {
        float w = mBitmap.getWidth(), h = mBitmap.getHeight();
        float[] corners = {0, 0, w, 0, w, h, 0, h};
        itemMatrix.mapPoints(corners);
        return corners;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, itemMatrix, null);
        drawContent(canvas);
        if (isInEdit) {
            float[] c = corners();
            for (int i = 0; i < 8; i += 2) {
                // Joins each corner to the next, the modulo wrapping the last back to the first,
                // so four lines outline the item even when it is turned.
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], framePaint);
            }
            canvas.drawBitmap(deleteBitmap, c[0] - deleteBitmap.getWidth() / 2f, c[1] - deleteBitmap.getHeight() / 2f, null);
            canvas.drawBitmap(resizeBitmap, c[4] - resizeBitmap.getWidth() / 2f, c[5] - resizeBitmap.getHeight() / 2f, null);
        }
    }

    /**
     * True when the point lies in the handle bitmap's box centred on the corner; a 40 px handle
     * accepts points within 20 px each way.
     */
    private static boolean onHandle(Bitmap handle, float handleX, float handleY, float x, float y) {
        return Math.abs(x - handleX) <= handle.getWidth() / 2f && Math.abs(y - handleY) <= handle.getHeight() / 2f;
    }

    private boolean onItem(float x, float y) {
        // Maps the touch back into bitmap coordinates, so the test holds for a scaled or rotated
        // item, not just its unturned bounding box.
        Matrix inverse = new Matrix();
        itemMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= mBitmap.getWidth() && point[1] <= mBitmap.getHeight();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mBitmap == null) {
                    return false;
                }
                float[] c = corners();
                // The delete handle is tested first and only in edit, so where it overlaps the
                // item body it wins.
                if (isInEdit && onHandle(deleteBitmap, c[0], c[1], x, y)) {
                    listener.onDeleteClick();
                    return true;
                }
                if (isInEdit && onHandle(resizeBitmap, c[4], c[5], x, y)) {
                    mode = RESIZE;
                } else if (onItem(x, y)) {
                    mode = DRAG;
                    // Taken before onEdit runs, so the tap that selects an item does not also
                    // count as a click on it.
                    wasInEdit = isInEdit;
                    listener.onTop((V) this);
                    if (!isInEdit) {
                        listener.onEdit((V) this);
                    }
                } else {
                    // Returning false leaves the gesture to the views beneath, and this view gets
                    // no further events of it.
                    return false;
                }
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    itemMatrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == RESIZE) {
                    // Scales by the change of the handle's distance from the centre, and turns by
                    // the change of its angle.
                    float[] corners = corners();
                    float cx = (corners[0] + corners[4]) / 2, cy = (corners[1] + corners[5]) / 2;
                    float before = (float) Math.hypot(lastX - cx, lastY - cy);
                    // With the centre at (150, 100), moving the handle from (200, 100) to (250,
                    // 100) doubles the distance from 50 to 100, so the scale is 2 and the turn 0.
                    // A zero distance would divide by zero, so that move is skipped.
                    if (before > 0) {
                        float scale = (float) Math.hypot(x - cx, y - cy) / before;
                        itemMatrix.postScale(scale, scale, cx, cy);
                        itemMatrix.postRotate((float) Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx)), cx, cy);
                    }
                }
                // Once past the slop the flag stays set for the rest of the gesture, even if the
                // finger comes back.
                moved |= Math.hypot(x - downX, y - downY) > touchSlop;
                lastX = x;
                lastY = y;
                invalidate();
                return mode != NONE;
            case MotionEvent.ACTION_UP:
                // A click is a drag that never left the slop, on an item that was already in edit.
                if (mode == DRAG && !moved && wasInEdit) {
                    notifyClick();
                }
                mode = NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
        }
        return false;
    }

    public interface ItemListener<V> {
        void onDeleteClick();

        void onEdit(V view);

        void onTop(V view);
    }
}
