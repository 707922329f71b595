/*
 * Robolectric tests that drive MainActivity, its creations grid and FrameShareActivity. They write
 * empty placeholder files into the app's storage folder, launch through the package's launcher
 * intent, and check the intents that get started. The gallery test uses Editor.permit and
 * MediaProvider so that a picked content URI resolves to a file path. The share tests pass the
 * chosen file through the static EditImage.fname, so that field carries state from one activity to
 * the next.
 */
package com.seldanor.encantadiaphotoeditor;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The launcher, my creations and the share screen, started the way Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private File saved(String name) throws IOException {
        // The folder is named by the fol_name string resource, the folder the grid is expected to
        // list; mkdirs lets the first saved file create it.
        File dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.fol_name));
        dir.mkdirs();
        File file = new File(dir, name);
        // An empty file is enough because the tests compare paths only.
        file.createNewFile();
        return file;
    }

    private MainActivity launch() {
        // Resolving the launcher intent from the manifest, instead of naming the class, checks
        // that MainActivity is the declared launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted during setup before the test reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsFromTheManifestAndListsTheSavedImages() throws IOException {
        File jpg = saved("Image-1.jpg"), png = saved("Image-2.png");
        // A non-image file; the expected set below holds only the .jpg and .png paths, so listing
        // it fails the test.
        saved("notes.txt");
        GridView grid = launch().findViewById(R.id.grid_creations);

        // Checks that the manifest names EditorApplication and that the image loader singleton is
        // initialised by launch time.
        assertTrue(app instanceof EditorApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        // Compared as sets, so grid order and repeats do not matter, but a missing or extra path
        // fails.
        Set<Object> listed = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            listed.add(grid.getAdapter().getItem(i));
        }
        assertEquals(new HashSet<Object>(Arrays.asList(jpg.getAbsolutePath(), png.getAbsolutePath())), listed);
    }

    @Test
    public void galleryAsksForStorageThenStartsTheEditorWithThePickedPath() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // 101 is the request code the activity must pass for the storage permission; permit fails
        // if the click asked for anything else, and returns the pick intent started after the
        // grant.
        Intent pick = Editor.permit(activity, R.id.img_gallery, WRITE_EXTERNAL_STORAGE, 101);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Registers the fake media store under the media authority so that querying the picked URI
        // yields this path as its only row.
        MediaProvider.install("/storage/DCIM/photo.jpg");
        // Delivers the result against the same intent that was started, as the activity would get
        // it from a real picker.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MediaProvider.PICKED));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(EditImage.class.getName(), editor.getComponent().getClassName());
        assertEquals("/storage/DCIM/photo.jpg", editor.getStringExtra("imagePath"));
    }

    @Test
    public void aCreationOpensTheShareScreen() throws IOException {
        File creation = saved("Image-3.jpg");
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.grid_creations);

        // Clicks the image in the first grid cell; with one saved file, that cell is Image-3.jpg.
        grid.getChildAt(0).findViewById(R.id.img_creation).performClick();
        assertEquals(FrameShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(creation.getAbsolutePath(), EditImage.fname);
    }

    @Test
    public void shareSendsTheSavedFileThroughAChooser() throws IOException {
        // Set before setup, since the share screen takes its file from this static field and not
        // from an intent extra.
        EditImage.fname = saved("Image-4.jpg").getAbsolutePath();
        FrameShareActivity activity = Robolectric.setupActivity(FrameShareActivity.class);

        activity.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(new File(EditImage.fname)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
