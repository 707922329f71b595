package com.seldanor.encantadiaphotoeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text on the editor's canvas. Its bitmap is the bubble; the text is drawn centred inside it in
 * its colour and typeface, sized to fit, and follows the bubble as it moves and scales.
 */
public class BubbleTextView extends CanvasItemView<BubbleTextView> {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty until setText; an empty string measures 0 wide and draws nothing.
     */
    private String mStr = "";

    /**
     * color is the starting text colour; id is not read.
     */
    public BubbleTextView(Context context, int color, long id) {
        super(context);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        mStr = text;
        invalidate();
    }

    public String getmStr() {
        return mStr;
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        listener = operationListener;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        float w = mBitmap.getWidth(), h = mBitmap.getHeight();
        // The size starts at half the bubble's height and shrinks in proportion so the text spans
        // at most 90% of the width. For example, h 100, w 200 and a measured 300 give 50 × 180 /
        // 300 = 30.
        textPaint.setTextSize(h / 2);
        float textWidth = textPaint.measureText(mStr);
        if (textWidth > w * 0.9f) {
            textPaint.setTextSize(h / 2 * w * 0.9f / textWidth);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.save();
        // This is the same matrix as the bitmap, so the text moves, scales and turns with the
        // bubble.
        canvas.concat(itemMatrix);
        // x is the middle because the align is CENTER. Since ascent is negative, (h - ascent -
        // descent) / 2 puts the glyphs' vertical centre on the bubble's.
        canvas.drawText(mStr, w / 2, (h - metrics.ascent - metrics.descent) / 2, textPaint);
        canvas.restore();
    }

    /**
     * The only setter stores an OperationListener, which makes this cast hold.
     */
    @Override
    protected void notifyClick() {
        ((OperationListener) listener).onClick(this);
    }

    public interface OperationListener extends ItemListener<BubbleTextView> {
        void onClick(BubbleTextView bubbleTextView);
    }
}
