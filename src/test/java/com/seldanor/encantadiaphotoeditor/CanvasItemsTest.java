/*
 * Drives the editor under Robolectric with native graphics. Each test starts it on a generated
 * photo, opens tools by clicking their views, sends touches through the sticker container, and
 * checks the pixels the items draw and the order of EditImage.mViews. touch idles the main looper
 * before each event, so posted work and layout are done first, and drawn renders one item into a
 * bitmap the size of the canvas.
 */
package com.seldanor.encantadiaphotoeditor;

import static com.seldanor.encantadiaphotoeditor.Editor.png;
import static com.seldanor.encantadiaphotoeditor.Editor.start;
import static com.seldanor.encantadiaphotoeditor.Editor.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.seldanor.encantadiaphotoeditor.view.BubbleTextView;
import com.seldanor.encantadiaphotoeditor.view.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/** Stickers and texts on the editor's canvas, added through the editor and handled by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasItemsTest {
    /**
     * The red the turban sticker shows at its centre, used to tell when its bitmap has arrived and
     * been drawn.
     */
    private static final int TURBAN_RED = Color.rgb(0xC6, 0x28, 0x28);
    private EditImage activity;
    private FrameLayout canvas;
    private float cx, cy;

    @Before
    public void startEditor() throws IOException {
        activity = start(png("photo.png", 100, 80, Color.WHITE)).get();
        canvas = activity.findViewById(R.id.frame_sticker_container);
        // Items start centred, so the canvas centre lies on any newly added item.
        cx = canvas.getWidth() / 2f;
        cy = canvas.getHeight() / 2f;
    }

    private boolean touch(int action, float x, float y) {
        shadowOf(Looper.getMainLooper()).idle();
        // Down and event times are 0 and there is no meta state; the return value shows whether
        // any view took the event.
        return canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The item as the canvas draws it. */
    private Bitmap drawn(View item) {
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // View.draw runs the item's onDraw, so the edit frame and handles are included when the
        // item is in edit.
        item.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int drawnAt(View item, float x, float y) {
        return drawn(item).getPixel((int) x, (int) y);
    }

    private boolean drawsColour(View item, int colour) {
        Bitmap bitmap = drawn(item);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fills the open text dialog (new or edit): types the text and picks a colour swatch. */
    private Dialog textDialog(String text, int swatch) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.edt_tag)).setText(text);
        // The colour button opens a ColorPickerDialog, whose content view's first child is the
        // swatch grid; swatch 3 is red and 6 is green.
        dialog.findViewById(R.id.btn_change_text_color).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(swatch).performClick();
        assertFalse(picker.isShowing());
        return dialog;
    }

    private StickerView addTurban(RecyclerView turbans) {
        turbans.getChildAt(0).findViewById(R.id.img_turbn).performClick();
        StickerView sticker = (StickerView) canvas.getChildAt(canvas.getChildCount() - 1);
        // The sticker's bitmap is set later, so this waits until its centre shows the turban's
        // red.
        waitUntil(() -> drawnAt(sticker, cx, cy) == TURBAN_RED);
        return sticker;
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void turbansAreAddedMovedResizedRaisedAndDeletedByTouch() {
        activity.findViewById(R.id.img_turban).performClick();
        RecyclerView turbans = activity.findViewById(R.id.grid_turbans);
        waitUntil(() -> turbans.getChildCount() > 0);
        // The centre is read again once the turban panel is open, so it matches the canvas as laid
        // out then.
        cy = canvas.getHeight() / 2f;
        StickerView first = addTurban(turbans);

        // Dragging from the centre moves the sticker 60 px right; transparent pixels 100 px either
        // side of its new centre show that it is less than 200 px wide.
        drag(cx, cy, cx + 60, cy);
        assertEquals(TURBAN_RED, drawnAt(first, cx + 60, cy));
        assertEquals(0, Color.alpha(drawnAt(first, cx - 40, cy)));
        assertEquals(0, Color.alpha(drawnAt(first, cx + 140, cy)));
        // The drag starts at the resize handle, 48 px right of and below the centre, and ends 96
        // px out on the same diagonal: the distance doubles and the angle is unchanged, so the
        // sticker scales by 2 without turning and now reaches cx + 156.
        drag(cx + 60 + 48, cy + 48, cx + 60 + 96, cy + 96);
        assertEquals(TURBAN_RED, drawnAt(first, cx + 140, cy));

        StickerView second = addTurban(turbans);
        assertEquals(Arrays.asList(first, second), EditImage.mViews);
        // cx + 130 lies outside the newer sticker on top but inside the enlarged first one, so the
        // top view lets the touch through and the first sticker is moved to the end of mViews.
        tap(cx + 130, cy);
        assertEquals(Arrays.asList(second, first), EditImage.mViews);

        // The first sticker's top-left corner after the resize, at (cx + 60 - 96, cy - 96),
        // carries the delete handle now that the previous tap put it in edit.
        tap(cx + 60 - 96, cy - 96);
        assertEquals(-1, canvas.indexOfChild(first));
        assertEquals(Collections.singletonList(second), EditImage.mViews);
    }

    @Test
    public void aTextIsAddedInTheChosenFontAndColour() {
        activity.findViewById(R.id.img_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edt_tag);
        Typeface roboto = field.getTypeface();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.spinner_change_font_style)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(roboto, field.getTypeface());
        textDialog("Hi", 3).findViewById(R.id.img_done).performClick();

        BubbleTextView bubble = (BubbleTextView) canvas.getChildAt(canvas.getChildCount() - 1);
        assertEquals("Hi", bubble.getmStr());
        assertTrue(drawsColour(bubble, Color.RED));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anEmptyTextIsRefused() {
        int children = canvas.getChildCount();
        activity.findViewById(R.id.img_text).performClick();
        // Pressing done with the field left empty must only show a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_done).performClick();
        assertEquals("Text can not be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(children, canvas.getChildCount());
    }

    @Test
    public void tappingATextEditsItCancelKeepsItsColourAndDeleteRemovesIt() {
        activity.findViewById(R.id.img_text).performClick();
        textDialog("Hi", 3).findViewById(R.id.img_done).performClick();
        BubbleTextView bubble = (BubbleTextView) canvas.getChildAt(canvas.getChildCount() - 1);
        Dialog added = ShadowDialog.getLatestDialog();

        // A down outside the text is refused by every canvas view and opens no dialog.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 2, 2));
        assertSame(added, ShadowDialog.getLatestDialog());

        // The new text is already in edit, so a tap on it counts as a click and opens the edit
        // dialog with its current text.
        tap(cx, cy);
        assertEquals("Hi", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_tag)).getText().toString());
        // Green is chosen and the dialog is then closed, so the text and the activity's current
        // colour stay red.
        textDialog("Hi", 6).findViewById(R.id.img_close).performClick();
        assertEquals(Color.RED, activity.colorCode);
        assertTrue(drawsColour(bubble, Color.RED));

        tap(cx, cy);
        textDialog("Yo", 6).findViewById(R.id.img_done).performClick();
        assertEquals("Yo", bubble.getmStr());
        assertTrue(drawsColour(bubble, Color.GREEN));

        // The bubble's top-left corner, where its delete handle sits.
        tap(cx - 150, cy - 40);
        assertEquals(-1, canvas.indexOfChild(bubble));
        assertFalse(EditImage.mViews.contains(bubble));
    }
}
