/*
 * Checks the editor's photo operations end to end under Robolectric. Each test starts EditImage on
 * a generated PNG, clicks the tool views, and reads back the bitmap the editor shows, the
 * activities it starts and the files it writes. Results that arrive later are awaited with
 * waitUntil before the asserts. Permission flows go through permit, which yields the intent the
 * editor starts for a given permission and request code.
 */
package com.seldanor.encantadiaphotoeditor;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.seldanor.encantadiaphotoeditor.Editor.permit;
import static com.seldanor.encantadiaphotoeditor.Editor.png;
import static com.seldanor.encantadiaphotoeditor.Editor.shown;
import static com.seldanor.encantadiaphotoeditor.Editor.start;
import static com.seldanor.encantadiaphotoeditor.Editor.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** What the editor does to the photo: brightness, flip, crop, replace, frame, save and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTest {

    @Test
    public void brightnessSliderScalesThePixels() throws IOException {
        EditImage activity = start(png("grey.png", 40, 30, Color.rgb(100, 100, 100))).get();
        activity.findViewById(R.id.img_brightness).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_increase_brightness).getVisibility());

        ((SeekBar) activity.findViewById(R.id.increase_brightness)).setProgress(50);
        waitUntil(() -> Color.red(shown(activity).getPixel(5, 5)) < 90);
        // Progress 50 takes the 100 grey to about 51, allowing 4 either way.
        assertEquals(51, Color.red(shown(activity).getPixel(5, 5)), 4);

        activity.findViewById(R.id.img_flip_horizontal).performClick();
        ((SeekBar) activity.findViewById(R.id.increase_brightness)).setProgress(60);
        waitUntil(() -> Color.red(shown(activity).getPixel(5, 5)) > 55);
        // After a flip, progress 60 gives about 61, not the 31 or so that dimming the already
        // dimmed 51 again would give, so the slider works from the undimmed photo.
        assertEquals(61, Color.red(shown(activity).getPixel(5, 5)), 4);
    }

    @Test
    public void sliderAndFlipsWaitForAPhoto() {
        // Runs AsyncTasks at once on the calling thread, so any background work is over before the
        // asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EditImage activity = Robolectric.buildActivity(EditImage.class,
                new Intent().putExtra("imagePath", "/missing.png")).setup().get();
        ((SeekBar) activity.findViewById(R.id.increase_brightness)).setProgress(50);
        activity.findViewById(R.id.img_flip_horizontal).performClick();
        // With no file at the path no photo is shown, and the slider and flip leave it that way.
        assertNull(shown(activity));
    }

    @Test
    public void flipsMirrorThePhoto() throws IOException {
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        source.setPixel(0, 0, Color.RED);
        EditImage activity = start(png("corner.png", source)).get();
        activity.findViewById(R.id.img_flip).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_orientation).getVisibility());

        activity.findViewById(R.id.img_flip_horizontal).performClick();
        // Mirroring across a 40 px width sends column 0 to 39; the vertical flip then sends row 0
        // to row 29 of 30.
        assertEquals(Color.RED, shown(activity).getPixel(39, 0));
        activity.findViewById(R.id.img_flip_vertical).performClick();
        assertEquals(Color.RED, shown(activity).getPixel(39, 29));
        assertEquals(Color.WHITE, shown(activity).getPixel(0, 0));
    }

    @Test
    public void cropShowsTheMiddleOfThePhotoAndCancelKeepsIt() throws IOException {
        EditImage activity = start(png("crop.png", 50, 40, Color.GREEN)).get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.img_crop).performClick();
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // A cancelled crop result leaves the 50 px wide photo as it was.
        shadow.receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(50, shown(activity).getWidth());

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // The cropper layout's second child is tapped, which finishes the cropper with a result.
        layout.getChildAt(1).performClick();
        assertTrue(cropper.isFinishing());
        // The cropper's own result is handed back to the editor as the answer to its
        // startActivityForResult.
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil(() -> shown(activity).getWidth() == 40);
        // The 50 x 40 photo comes back as 40 x 32, four fifths of each side.
        assertEquals(32, shown(activity).getHeight());
    }

    @Test
    public void galleryReplacesThePhotoOncePermitted() throws IOException {
        EditImage activity = start(png("first.png", 50, 40, Color.BLUE)).get();
        // 101 is the request code the editor uses for the storage permission before its picker.
        Intent pick = permit(activity, R.id.img_gallery, READ_EXTERNAL_STORAGE, 101);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The provider is given the second file's path, so the picked Uri resolves to that 20 x 10
        // image.
        MediaProvider.install(png("second.png", 20, 10, Color.RED).getPath());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MediaProvider.PICKED));
        waitUntil(() -> shown(activity).getWidth() == 20);
    }

    @Test
    public void cameraReplacesThePhotoOncePermitted() throws IOException {
        EditImage activity = start(png("first.png", 50, 40, Color.BLUE)).get();
        MediaProvider.install(null);
        Intent capture = permit(activity, R.id.img_camera, CAMERA, 100);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The editor names the file the camera should write in EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // The shot is written under that file's name, and the result carries no data, so the
        // editor has to read the file it named.
        png(new File(output.getPath()).getName(), shot);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil(() -> shown(activity).getWidth() == 30);
    }

    @Test
    public void aFramePickedInTheListIsLaidOverThePhoto() throws IOException {
        ActivityController<EditImage> editor = start(png("photo.png", 50, 40, Color.WHITE));
        editor.get().findViewById(R.id.img_frames).performClick();
        Intent frames = shadowOf(editor.get()).getNextStartedActivity();
        // The editor goes to the background while the list is up.
        editor.pause().stop();

        FrameList list = Robolectric.buildActivity(FrameList.class, frames).setup().get();
        GridView grid = (GridView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // The grid fills later; two frames are expected from the assets.
        waitUntil(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).findViewById(R.id.img_frame).performClick();
        // Picking a frame closes the list.
        assertTrue(list.isFinishing());

        // The editor is brought back as on returning from the list, and the overlay then shows the
        // picked frame.
        editor.restart().start().resume();
        ImageView overlay = editor.get().findViewById(R.id.img_frame_overlay);
        waitUntil(() -> overlay.getDrawable() != null);
        Bitmap frame = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        // The frame's border colour at (2, 2) and its transparent middle show that the overlay
        // holds a frame image laid over the photo.
        assertEquals(Color.rgb(0x7B, 0x1F, 0xA2), frame.getPixel(2, 2));
        assertEquals(0, Color.alpha(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2)));
    }

    @Test
    public void saveWritesAJpegAndOpensTheShareScreen() throws IOException {
        EditImage activity = start(png("photo.png", 50, 40, Color.RED)).get();
        activity.findViewById(R.id.txt_save).performClick();

        // fname is the static path of the last saved image, the same one FrameShareActivity shows.
        File saved = new File(EditImage.fname);
        assertEquals(activity.getString(R.string.fol_name), saved.getParentFile().getName());
        assertTrue(saved.getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file really holds a JPEG and not
        // only a .jpg name.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(FrameShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesTheEditor() throws IOException {
        EditImage activity = start(png("photo.png", 10, 10, Color.RED)).get();
        activity.findViewById(R.id.img_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
