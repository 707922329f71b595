/*
 * Test helpers that write a solid-colour or given bitmap as a PNG on external storage and start
 * EditImage on that file's path through the imagePath extra. They then poll the main looper until
 * img_editing holds a bitmap. permit clicks a button, checks that exactly one permission was
 * requested, and grants it both in the shadow application and through the activity's callback. It
 * then returns the intent the activity started for a result.
 */
package com.seldanor.encantadiaphotoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the editor on a PNG that a test writes, answers permission dialogs, and waits for what the
 * image loader posts.
 */
final class Editor {
    private Editor() {
    }

    static File png(String name, Bitmap bitmap) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless and ignores the quality argument, so tests can compare exact colours
        // read back from the file.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    static File png(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return png(name, bitmap);
    }

    static ActivityController<EditImage> start(File image) {
        ActivityController<EditImage> controller = Robolectric.buildActivity(EditImage.class,
                new Intent().putExtra("imagePath", image.getPath())).setup();
        // setup runs the lifecycle through resume, but the bitmap arrives through posted work, so
        // this waits until the view holds one with nonzero width before handing back the
        // controller.
        waitUntil(() -> shown(controller.get()) != null && shown(controller.get()).getWidth() > 0);
        return controller;
    }

    /** Clicks button, answers the permission dialog that it opens, and returns the pick it then starts. */
    static Intent permit(Activity activity, int button, String permission, int requestCode) {
        activity.findViewById(button).performClick();
        // Fails unless the click requested this one permission and nothing else.
        assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granting in the shadow application first means a later permission check in the activity
        // sees the permission as held.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static Bitmap shown(EditImage activity) {
        // The cast assumes any drawable set here is a BitmapDrawable; no drawable yet gives null.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_editing)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    static void waitUntil(BooleanSupplier done) {
        // At most 500 rounds of idling the looper and sleeping 10 ms, so roughly 5 seconds plus
        // idle time before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checked again after the loop, so running out of rounds fails with an assertion instead
        // of returning quietly.
        assertTrue(done.getAsBoolean());
    }
}
