/*
 * Builds a dialog of colour swatches in a grid with the caller's number of columns, one swatch for
 * each PALETTE entry in order. Each swatch's click handler reports its colour and dismisses the
 * dialog, while the cancel listener reports closing without a pick.
 */
package com.seldanor.encantadiaphotoeditor.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;

/**
 * A grid of colour swatches, columns to a row; the initial colour's swatch has a thick border.
 * Tapping a swatch reports its colour and closes the dialog; closing it with no pick (back,
 * outside) reports that nothing was selected.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * The order sets each swatch's child index in the grid: index 3 is red and 6 is green.
     */
    private static final int[] PALETTE = {Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, Color.rgb(255, 152, 0),
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener, int columns) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 48 density-independent pixels in screen pixels: at density 2.0 a swatch is 96 px square.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        for (final int color : PALETTE) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            // The initial colour's swatch gets a border of an eighth of the swatch (12 px in that
            // example) against 1 px for the rest; if no entry equals the initial colour, none is
            // marked.
            swatch.setStroke(color == initialColor ? size / 8 : 1, Color.DKGRAY);
            View view = new View(context);
            view.setBackgroundDrawable(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(color);
                    // dismiss does not fire the cancel listener, so a pick never also reports
                    // onColorNotSelected.
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(view, params);
        }
        setContentView(grid);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onColorNotSelected();
            }
        });
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);

        void onColorNotSelected();
    }
}
