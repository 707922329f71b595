/*
 * Runs a photo-editing screen. It loads one image, named by a path in the starting intent, into an
 * ImageView and lets the user replace it from the camera or gallery, crop it, flip it, scale its
 * colours with a slider, lay a frame image from assets over it, pick items from an asset-backed
 * horizontal list, and add movable text bubbles. originalBrightness holds the unadjusted source
 * bitmap that every slider pass reads and every flip rewrites, while img_editing shows the current
 * result. Saving draws the whole sticker container to a JPEG on external storage and opens the
 * share screen. Several fields are static, so one value is shared by every instance.
 */
package com.seldanor.encantadiaphotoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.seldanor.encantadiaphotoeditor.adapter.FontStyleAdapter;
import com.seldanor.encantadiaphotoeditor.adapter.TurbanAdapter;
import com.seldanor.encantadiaphotoeditor.colorpicker.ColorPickerDialog;
import com.seldanor.encantadiaphotoeditor.view.BubbleTextView;
import com.seldanor.encantadiaphotoeditor.view.StickerView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Handles every click registered in findViews through one onClick switch on view id; the slider,
 * image-load and dialog listeners are inner classes that write straight into this activity's
 * fields.
 */
public class EditImage extends Activity implements View.OnClickListener {
    private ImageView img_back, img_gallery, img_text, img_crop, img_flip_horizontal, img_flip_vertical, img_close_brightness, img_brightness, img_turban;
    private LinearLayout linear_increase_brightness, linear_orientation, linear_main, linear_turbans;
    private TextView txt_save, txt_header_title;
    private Typeface robotoRegular = null, robotoMedium = null;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The permission
     * requests use the separate codes 100 for the camera and 101 for gallery storage.
     */
    private static final int PICK_CAMERA = 200, PICK_GALLERY = 201;
    /**
     * imagePath is the file path of the current base photo, used as the crop source and for
     * loading. capturePath is the file the camera is asked to write, copied into imagePath only
     * when the capture returns RESULT_OK.
     */
    private static String imagePath, capturePath;
    private SeekBar increase_brightness;
    /**
     * Text bubbles in the order they were added or brought to the front: onTop moves a bubble to
     * the end and delete removes it. A new list is made on each onCreate.
     */
    public static ArrayList<View> mViews;
    /**
     * Index into the asset list of the frames folder, or -1 for no pending frame. onResume loads
     * the frame at this index, and onPause and a successful save put it back to -1, so each chosen
     * frame is loaded once and then stays shown in img_frame_overlay.
     */
    public static int position = -1;
    private BubbleTextView mCurrentEditTextView;
    private ImageView img_editing;
    private ImageView img_frame_overlay;
    /**
     * Unadjusted source bitmap for the brightness slider and flips. It is null while no photo has
     * finished loading, which the slider and flip handlers check before using it.
     */
    public static Bitmap originalBrightness;
    Dialog dialog;
    /**
     * colorCode is the text colour handed to new bubbles. fontTypePosition is the spinner index of
     * the chosen font, or -1 when none has been chosen in the edit dialog.
     */
    int colorCode, fontTypePosition;
    Paint paint;
    ColorPickerDialog colorPickerDialog;
    /**
     * Container whose drawing, with the photo, frame overlay and bubbles in it, becomes the saved
     * image; new bubbles are added to it as children.
     */
    public static FrameLayout frame_sticker_container;
    private RecyclerView grid_turbans;
    private TurbanAdapter turbanAdapter;
    private String[] crownImages;
    /**
     * Sticker currently in edit mode, if any; it is switched out of edit mode before the container
     * is drawn for saving.
     */
    public static StickerView mCurrentView;
    /**
     * Absolute path of the last saved JPEG, set by SaveImage before the share screen opens.
     */
    public static String fname;
    /**
     * progress is the last slider value, read by ChangeBrightness when it runs; tempColorCode
     * holds the colour picked in a bubble's edit dialog until OK is pressed.
     */
    int progress = 100, tempColorCode;
    Intent frameIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        // Built once and reused each time the frames button is tapped.
        frameIntent = new Intent(EditImage.this, FrameList.class);
        imagePath = getIntent().getStringExtra("imagePath");
        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A frame picked in FrameList is shown over the photo, from the same list FrameList shows.
        if (position != -1) {
            try {
                // The asset list is read again here, so the index must match the order
                // getAssets().list returns for the frames folder. On an IOException nothing new is
                // shown and any earlier overlay stays.
                ImageLoader.getInstance().displayImage("assets://frames/" + getAssets().list("frames")[position], img_frame_overlay);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since each request asks for a single permission;
        // a denial leaves the screen unchanged.
        if (requestCode == 100 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhotoFromCamera();
        } else if (requestCode == 101 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhotoFromGallery();
        }
    }

    private void pickPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The chosen image comes back as data.getData() in onActivityResult under PICK_GALLERY.
        startActivityForResult(intent, PICK_GALLERY);
    }

    private void pickPhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A random int names the file in the external storage root, for example 12345.png, and the
        // int may be negative. The path is kept in capturePath because the camera app writes the
        // photo to this file.
        capturePath = Environment.getExternalStorageDirectory().getPath() + "/" + (new Random()).nextInt() + ".png";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
        startActivityForResult(intent, PICK_CAMERA);
    }

    private void findViews() {

        grid_turbans = (RecyclerView) findViewById(R.id.grid_turbans);

        try {
            // Each asset name is prefixed with its folder so the adapter gets paths relative to
            // the assets root; x.png becomes main/x.png. If listing fails, the exception is
            // printed and crownImages is still null when handed to the adapter.
            crownImages = getAssets().list("main");
            for (int i = 0; i < crownImages.length; i++) {
                crownImages[i] = "main/" + crownImages[i];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(EditImage.this, LinearLayoutManager.HORIZONTAL, false);

        turbanAdapter = new TurbanAdapter(crownImages, EditImage.this);

        // The horizontal LinearLayoutManager is the one installed, so the list scrolls sideways.
        grid_turbans.setLayoutManager(horizontalLayoutManager);
        grid_turbans.setAdapter(turbanAdapter);

        increase_brightness = (SeekBar) findViewById(R.id.increase_brightness);
        linear_increase_brightness = (LinearLayout) findViewById(R.id.linear_increase_brightness);

        img_flip_horizontal = (ImageView) findViewById(R.id.img_flip_horizontal);
        img_flip_vertical = (ImageView) findViewById(R.id.img_flip_vertical);

        img_flip_horizontal.setOnClickListener(this);
        img_flip_vertical.setOnClickListener(this);

        // Starts at 100, the value ChangeBrightness maps to a contrast factor of 1.0, leaving
        // colours unchanged.
        increase_brightness.setProgress(progress);

        linear_orientation = (LinearLayout) findViewById(R.id.linear_orientation);
        linear_orientation.setOnClickListener(this);

        increase_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // The field is written before the task starts because ChangeBrightness reads the
                // field, not an argument. Each change starts its own task, and each task's result
                // is shown when it finishes.
                EditImage.this.progress = progress;
                // Until a photo has loaded there is nothing to adjust.
                if (originalBrightness == null) {
                    return;
                }

                new ChangeBrightness().execute();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Typefaces are loaded once from assets and reused for the header, the save label and the
        // dialog labels.
        robotoRegular = Typeface.createFromAsset(getAssets(), "RobotoRegular.ttf");
        robotoMedium = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");

        // Defaults for the first text dialog; addTag sets colorCode back to black each time it
        // opens.
        colorCode = Color.BLACK;
        fontTypePosition = -1;

        paint = new Paint();
        paint.setColor(Color.GREEN);

        mViews = new ArrayList<View>();

        img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        txt_header_title = (TextView) findViewById(R.id.txt_header_title);
        txt_header_title.setTypeface(robotoRegular);

        txt_save = (TextView) findViewById(R.id.txt_save);
        txt_save.setOnClickListener(this);
        txt_save.setTypeface(robotoRegular);

        frame_sticker_container = (FrameLayout) findViewById(R.id.frame_sticker_container);

        linear_main = (LinearLayout) findViewById(R.id.linear_main);
        linear_main.setOnClickListener(this);

        img_editing = (ImageView) findViewById(R.id.img_editing);
        img_frame_overlay = (ImageView) findViewById(R.id.img_frame_overlay);
        // Cleared before the asynchronous load so the slider and both flip buttons do nothing
        // until onLoadingComplete stores the new bitmap.
        originalBrightness = null;
        // The load runs asynchronously through Universal Image Loader. Failure and cancellation
        // are ignored, which leaves img_editing without an image.
        ImageLoader.getInstance().loadImage("file://" + imagePath, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The loaded bitmap is the source for every brightness change. Until it arrives,
                // originalBrightness is null.
                originalBrightness = bitmap;
                img_editing.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        img_gallery = (ImageView) findViewById(R.id.img_gallery);
        img_gallery.setOnClickListener(this);

        img_text = (ImageView) findViewById(R.id.img_text);
        img_text.setOnClickListener(this);

        img_crop = (ImageView) findViewById(R.id.img_crop);
        img_crop.setOnClickListener(this);

        img_close_brightness = (ImageView) findViewById(R.id.img_close_brightness);
        img_close_brightness.setOnClickListener(this);

        img_brightness = (ImageView) findViewById(R.id.img_brightness);
        img_brightness.setOnClickListener(this);

        img_turban = (ImageView) findViewById(R.id.img_turban);
        img_turban.setOnClickListener(this);

        linear_turbans = (LinearLayout) findViewById(R.id.linear_turbans);

        findViewById(R.id.img_camera).setOnClickListener(this);
        findViewById(R.id.img_flip).setOnClickListener(this);
        findViewById(R.id.img_frames).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the frame index cleared here, the next onResume loads no frame unless a new index
        // has been set in the meantime.
        position = -1;
    }

    @Override
    public void onClick(View v) {
        // Each view that findViews registers with this listener is routed here by its id.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.txt_save:
                // Panels are closed and edit modes cleared first so the rendered container shows
                // only the photo, overlay and bubbles. invalidate only requests a redraw;
                // getBitmapFromView draws the view itself straight away.
                hideFlipAndBrightnessView();
                frame_sticker_container.invalidate();
                getBitmapFromView(frame_sticker_container);
                break;
            case R.id.linear_main:
                hideFlipAndBrightnessView();
                break;
            case R.id.img_gallery:
                // Storage permission is asked for only on Android 6.0 and later; earlier versions
                // grant it at install time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(EditImage.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(EditImage.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    } else {
                        pickPhotoFromGallery();
                    }
                } else {
                    pickPhotoFromGallery();
                }
                break;
            case R.id.img_camera:
                // Below Android 6.0 the check is skipped. Otherwise a missing permission is
                // requested, and onRequestPermissionsResult starts the capture once it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(EditImage.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditImage.this, new String[]{Manifest.permission.CAMERA}, 100);
                } else {
                    pickPhotoFromCamera();
                }
                break;
            case R.id.img_frames:
                startActivity(frameIntent);
                break;
            case R.id.img_flip:
                img_turban.setImageResource(R.drawable.ic_turban_unpress);
                linear_turbans.setVisibility(View.GONE);
                linear_increase_brightness.setVisibility(View.GONE);
                // Closes the turban and brightness panels, then toggles the flip panel.
                linear_orientation.setVisibility(linear_orientation.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.img_text:
                addTag();
                break;
            case R.id.img_crop:
                // Cropping starts from the file at imagePath, so flips and slider changes shown on
                // screen are not part of the crop input. The result comes back under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(Uri.parse("file://" + imagePath))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this);
                break;
            case R.id.img_brightness:
                img_turban.setImageResource(R.drawable.ic_turban_unpress);
                linear_turbans.setVisibility(View.GONE);
                // Closes the turban and flip panels, then toggles the brightness panel.
                linear_orientation.setVisibility(View.GONE);
                if (linear_increase_brightness.getVisibility() == View.VISIBLE) {
                    linear_increase_brightness.setVisibility(View.GONE);
                } else {
                    linear_increase_brightness.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.img_turban:
                linear_increase_brightness.setVisibility(View.GONE);
                // Opens or closes the turban panel and swaps its icon to match; the brightness
                // panel is closed either way.
                if (linear_turbans.getVisibility() == View.GONE) {
                    img_turban.setImageResource(R.drawable.ic_turban_press);
                    linear_turbans.setVisibility(View.VISIBLE);
                } else {
                    img_turban.setImageResource(R.drawable.ic_turban_unpress);
                    linear_turbans.setVisibility(View.GONE);
                }
                break;
            case R.id.img_close_brightness:
                linear_increase_brightness.setVisibility(View.GONE);
                break;
            case R.id.img_flip_horizontal:
                // Both flip buttons need a loaded photo because flipImage rewrites
                // originalBrightness. The bitmap on screen, which may already be
                // brightness-adjusted, is flipped, so the shown adjustment is kept.
                if (originalBrightness != null)
                    img_editing.setImageBitmap(flipImage(((BitmapDrawable) img_editing.getDrawable()).getBitmap(), 1));
                break;
            case R.id.img_flip_vertical:
                if (originalBrightness != null)
                    img_editing.setImageBitmap(flipImage(((BitmapDrawable) img_editing.getDrawable()).getBitmap(), 0));
                break;
        }
    }

    public Bitmap changeBitmapContrastBrightness(Bitmap bmp, float contrast, float brightness) {
        // Each colour channel becomes channel times contrast plus brightness, clamped to 0..255,
        // and alpha passes through. With contrast 0.5 and brightness 1, a red value of 200 becomes
        // 101; with contrast 1.0 it becomes 201.
        ColorMatrix cm = new ColorMatrix(new float[]
                {

                        contrast, 0, 0, 0, brightness,

                        0, contrast, 0, 0, brightness,

                        0, 0, contrast, 0, brightness,

                        0, 0, 0, 1, 0

                });

        // The output is RGB_565, so it has no alpha channel and less colour precision per pixel
        // than an ARGB source.
        Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(ret);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        // Drawing through the filtered paint applies the matrix while bmp itself is left
        // unchanged, which lets originalBrightness serve as the source for every pass.
        canvas.drawBitmap(bmp, 0, 0, paint);

        return ret;
    }

    private void hideFlipAndBrightnessView() {
        // Switches the current sticker and the current text bubble out of edit mode, closes all
        // three panels and restores the unpressed turban icon.
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        if (mCurrentEditTextView != null) {
            mCurrentEditTextView.setInEdit(false);
        }
        img_turban.setImageResource(R.drawable.ic_turban_unpress);
        linear_orientation.setVisibility(View.GONE);
        linear_increase_brightness.setVisibility(View.GONE);
        linear_turbans.setVisibility(View.GONE);
    }

    /**
     * Only one sticker is in edit mode at a time: the previous one is switched off before the new
     * one is switched on. view must not be null, since its edit mode is set on the last line.
     */
    public static void setCurrentEdit(StickerView view) {
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        mCurrentView = view;
        mCurrentView.setInEdit(true);
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size after clearing edit mode on
     * the current sticker and text bubble. The view must already be laid out, because
     * Bitmap.createBitmap rejects a zero width or height.
     */
    public void getBitmapFromView(View view) {
        if (mCurrentView != null) {
            mCurrentView.setInEdit(false);
        }
        if (mCurrentEditTextView != null) {
            mCurrentEditTextView.setInEdit(false);
        }
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        // Without a background the canvas is first filled with white, so areas the view does not
        // cover come out white in the saved image.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        SaveImage(returnedBitmap);
    }

    private void SaveImage(Bitmap finalBitmap) {
        String root = Environment.getExternalStorageDirectory().toString();
        // The folder name comes from a string resource; mkdirs does nothing if the folder already
        // exists.
        File myDir = new File(root + "/" + getResources().getString(R.string.fol_name));
        myDir.mkdirs();
        // n is in 0..9999, so 417 gives Image-417.jpg. An existing file with the same name is
        // deleted first, so a repeated number replaces the older save.
        int n = new Random().nextInt(10000);
        fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        // fname is replaced by the absolute path so the next screen gets the full location.
        fname = file.getAbsolutePath();

        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Writes a JPEG at quality 90; the stream is closed in finally even if compress or
                // flush throws.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            // The frame index is cleared and the share screen opened only after a successful
            // write; any exception shows a toast and keeps this screen.
            position = -1;
            startActivity(new Intent(EditImage.this, FrameShareActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Image can not be saved", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cropped image becomes the new base but imagePath is not updated, so a later crop
        // starts from the previous path.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked, since the success branch
            // and the error branch both use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The slider goes back to 100 before each new image loads, so the new base starts
                // unadjusted.
                resetBrightness();
                // The cropped file's path is found through getPath, which also stores it in
                // imagePath.
                ImageLoader.getInstance().loadImage("file://" + getPath(resultUri), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        originalBrightness = bitmap;
                        img_editing.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
        // The camera wrote to capturePath, which becomes the new base path only on RESULT_OK, so a
        // cancelled capture keeps the old photo.
        if (requestCode == PICK_CAMERA && resultCode == RESULT_OK) {
            imagePath = capturePath;
            resetBrightness();
            ImageLoader.getInstance().loadImage("file://" + imagePath, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    originalBrightness = bitmap;
                    img_editing.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } else if (requestCode == PICK_GALLERY && resultCode == RESULT_OK) {
            // getPath also updates imagePath
            getPath(data.getData());
            resetBrightness();
            ImageLoader.getInstance().loadImage("file://" + imagePath, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    originalBrightness = bitmap;
                    img_editing.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    /**
     * Setting progress to 100 restores the contrast factor of 1.0; the field is set as well
     * because ChangeBrightness reads the field.
     */
    private void resetBrightness() {
        increase_brightness.setProgress(100);
        progress = 100;
    }

    /**
     * Queries the DATA column for the URI and returns the file path from the first row; when the
     * resolver returns no cursor, the URI's own path is used. With a non-null uri both branches
     * also store the result in imagePath, so every caller changes the base path used by later
     * crops and loads. A null uri returns null and leaves imagePath alone.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = imagePath = cursor.getString(column_index);
                cursor.close();
            } else {
                path = imagePath = uri.getPath();
            }
        }
        return path;
    }

    private void addTag() {
        colorCode = Color.BLACK;
        // The dialog is kept in a field so its OK and cancel handlers can dismiss it.
        dialog = new Dialog(EditImage.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tags_layout);
        // The width is six sevenths of the screen in whole pixels; a 1080 px screen gives 1080 * 6
        // / 7 = 925.
        dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels * 6 / 7, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView txt_add_snap_tag = (TextView) dialog.findViewById(R.id.txt_add_snap_tag);
        txt_add_snap_tag.setTypeface(robotoRegular);
        TextView txt_font_type = (TextView) dialog.findViewById(R.id.txt_font_type);
        txt_font_type.setTypeface(robotoRegular);
        TextView txt_font_color = (TextView) dialog.findViewById(R.id.txt_font_color);
        txt_font_color.setTypeface(robotoRegular);

        final ImageView btn_ok = (ImageView) dialog.findViewById(R.id.img_done);
        ImageView btn_cancel = (ImageView) dialog.findViewById(R.id.img_close);
        final EditText edt_tag = (EditText) dialog.findViewById(R.id.edt_tag);
        edt_tag.setTypeface(robotoRegular);

        final Button btn_change_text_color = (Button) dialog.findViewById(R.id.btn_change_text_color);

        final Spinner spinner_change_font_style = (Spinner) dialog.findViewById(R.id.spinner_change_font_style);
        final String fonts[] = getResources().getStringArray(R.array.fontList);
        spinner_change_font_style.setAdapter(new FontStyleAdapter(fonts, EditImage.this));
        spinner_change_font_style.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // count skips the first callback, which the spinner sends for its initial selection,
            // so the preview font changes only on later selections. fontTypePosition is still set
            // on every call, and OK relies on that.
            int count = 0;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                fontTypePosition = i;
                if (count >= 1) {
                    Typeface typeface = null;
                    // A font asset is named by the list entry plus an extension: Hero loads
                    // Hero.otf, and every other name gets .ttf.
                    if (fonts[i].equals("Hero")) {
                        typeface = Typeface.createFromAsset(getAssets(), fonts[i] + ".otf");
                    } else {
                        typeface = Typeface.createFromAsset(getAssets(), fonts[i] + ".ttf");
                    }
                    edt_tag.setTypeface(typeface);
                }
                count++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btn_change_text_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on blue. The chosen colour becomes colorCode, tints both the
                // preview text and the button background, and the picker is dismissed.
                colorPickerDialog = new ColorPickerDialog(EditImage.this, Color.BLUE, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int newColor) {
                        colorCode = newColor;
                        edt_tag.setTextColor(colorCode);
                        Drawable result = getResources().getDrawable(R.drawable.btn_font_color_shape);
                        result.setColorFilter(colorCode, PorterDuff.Mode.SRC_ATOP);
                        // setBackground exists only from Jelly Bean on, so older versions use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            btn_change_text_color.setBackgroundDrawable(result);
                        } else {
                            btn_change_text_color.setBackground(result);
                        }
                        colorPickerDialog.dismiss();
                    }

                    @Override
                    public void onColorNotSelected() {

                    }
                }, 5);
                colorPickerDialog.show();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is rejected with a toast and the dialog stays open. Otherwise the
                // font at fontTypePosition is loaded and a new bubble is added with the current
                // colorCode.
                if (edt_tag.getText().toString() != null && edt_tag.getText().toString().length() > 0) {
                    dialog.dismiss();
                    Typeface typeface = null;
                    if (fonts[fontTypePosition].equals("Hero")) {
                        typeface = Typeface.createFromAsset(getAssets(), fonts[fontTypePosition] + ".otf");
                    } else {
                        typeface = Typeface.createFromAsset(getAssets(), fonts[fontTypePosition] + ".ttf");
                    }
                    addBubble(edt_tag.getText().toString(), colorCode, typeface);
                } else {
                    Toast.makeText(getApplicationContext(), "Text can not be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void addBubble(String msg, int color, Typeface fontTypeFace) {
        final BubbleTextView bubbleTextView = new BubbleTextView(this, -1, 0L);

        // The text is measured with a plain TextView's default paint, so the chosen typeface does
        // not affect the size of the bubble's bitmap.
        TextView txt = new TextView(EditImage.this);
        txt.setText(msg);
        String text = txt.getText().toString();
        int width, height;
        Rect bounds = new Rect();
        Paint textPaint = txt.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        height = bounds.height();
        width = bounds.width();

        int w = 0;

        // The bubble width comes from the measured text width: 30 px of text gives w = 300, and 80
        // px gives 80 + 450 = 530.
        if (width < 50) {
            w = 300;
        } else if (width >= 50) {
            w = width + 450;
        } else if (width >= 100) {
            w = width + 400;
        } else if (width >= 150) {
            w = width + 500;
        } else if (width >= 200) {
            w = width + 600;
        } else if (width >= 250) {
            w = width + 700;
        } else if (width >= 300) {
            w = width + 750;
        }
        bubbleTextView.setTextTypeface(fontTypeFace);
        bubbleTextView.setTextColor(color);
        bubbleTextView.setText(msg);
        // A transparent bitmap of w by the text height plus 70 becomes the bubble's image; 80 by
        // 20 px of text gives 530 by 90.
        Bitmap image = Bitmap.createBitmap(w, height + 70, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.TRANSPARENT);
        bubbleTextView.setImageBitmap(image);
        bubbleTextView.setOperationListener(new BubbleTextView.OperationListener() {
            @Override
            public void onDeleteClick() {
                // Deleting removes the bubble from both mViews and the container, so the list and
                // the container's children stay in step.
                mViews.remove(bubbleTextView);
                frame_sticker_container.removeView(bubbleTextView);
            }

            @Override
            public void onEdit(BubbleTextView bubbleTextView) {
                // Moves edit mode from the current sticker and text bubble to the bubble that
                // reported the edit.
                if (mCurrentView != null)
                    mCurrentView.setInEdit(false);
                mCurrentEditTextView.setInEdit(false);
                mCurrentEditTextView = bubbleTextView;
                mCurrentEditTextView.setInEdit(true);
            }

            @Override
            public void onClick(final BubbleTextView bubbleTextView) {
                // Opens the same dialog layout as addTag, filled in with this bubble's text and
                // colour; the bubble changes only when OK is pressed.
                dialog = new Dialog(EditImage.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.tags_layout);
                dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels * 6 / 7, WindowManager.LayoutParams.WRAP_CONTENT);

                TextView txt_add_snap_tag = (TextView) dialog.findViewById(R.id.txt_add_snap_tag);
                txt_add_snap_tag.setTypeface(robotoRegular);
                TextView txt_font_type = (TextView) dialog.findViewById(R.id.txt_font_type);
                txt_font_type.setTypeface(robotoRegular);
                TextView txt_font_color = (TextView) dialog.findViewById(R.id.txt_font_color);
                txt_font_color.setTypeface(robotoRegular);

                final ImageView btn_ok = (ImageView) dialog.findViewById(R.id.img_done);
                ImageView btn_cancel = (ImageView) dialog.findViewById(R.id.img_close);
                final EditText edt_tag = (EditText) dialog.findViewById(R.id.edt_tag);
                edt_tag.setTypeface(robotoRegular);

                edt_tag.setText(bubbleTextView.getmStr());

                edt_tag.setTextColor(bubbleTextView.getTextColor());
                final Button btn_change_text_color = (Button) dialog.findViewById(R.id.btn_change_text_color);

                final Spinner spinner_change_font_style = (Spinner) dialog.findViewById(R.id.spinner_change_font_style);
                final String fonts[] = getResources().getStringArray(R.array.fontList);
                spinner_change_font_style.setAdapter(new FontStyleAdapter(fonts, EditImage.this));

                // The colour button is tinted with the bubble's current colour, which is the
                // colour OK keeps if no new one is picked.
                Drawable result = getResources().getDrawable(R.drawable.btn_font_color_shape);
                result.setColorFilter(bubbleTextView.getTextColor(), PorterDuff.Mode.SRC_ATOP);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    btn_change_text_color.setBackgroundDrawable(result);
                } else {
                    btn_change_text_color.setBackground(result);
                }

                // -1 until the user picks a font, so OK keeps the bubble's own font.
                fontTypePosition = -1;
                spinner_change_font_style.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    int count = 0;

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Unlike addTag, fontTypePosition is set only after the initial callback,
                        // so it stays -1 unless the user picks a font.
                        if (count >= 1) {
                            fontTypePosition = i;
                            Typeface typeface = null;
                            if (fonts[i].equals("Hero")) {
                                typeface = Typeface.createFromAsset(getAssets(), fonts[i] + ".otf");
                            } else {
                                typeface = Typeface.createFromAsset(getAssets(), fonts[i] + ".ttf");
                            }
                            edt_tag.setTypeface(typeface);
                        }
                        count++;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Colour changes made in the edit dialog go to tempColorCode first, starting from
                // the bubble's own colour. They are committed to colorCode only when OK is pressed,
                // so Cancel leaves the shared colour as it was.
                tempColorCode = bubbleTextView.getTextColor();
                btn_change_text_color.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorPickerDialog = new ColorPickerDialog(EditImage.this, Color.BLUE, new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int newColor) {
                                // Only tempColorCode and the dialog's preview change here; the
                                // bubble is left as it is until OK.
                                tempColorCode = newColor;
                                edt_tag.setTextColor(tempColorCode);
                                Drawable result = getResources().getDrawable(R.drawable.btn_font_color_shape);
                                result.setColorFilter(tempColorCode, PorterDuff.Mode.SRC_ATOP);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    btn_change_text_color.setBackgroundDrawable(result);
                                } else {
                                    btn_change_text_color.setBackground(result);
                                }
                            }

                            @Override
                            public void onColorNotSelected() {

                            }
                        }, 5);
                        colorPickerDialog.show();
                    }
                });

                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (edt_tag.getText().toString() != null && edt_tag.getText().toString().length() > 0) {
                            // The shared colorCode is updated here to the colour last confirmed
                            // on any bubble.
                            if (tempColorCode != colorCode) {
                                colorCode = tempColorCode;
                            }
                            // The new text and colour go onto the bubble, and its font changes
                            // only if a user selection set fontTypePosition.
                            bubbleTextView.setTextColor(colorCode);
                            bubbleTextView.setText(edt_tag.getText().toString());
                            if (fontTypePosition >= 0) {
                                Typeface typeface = null;
                                if (fonts[fontTypePosition].equals("Hero")) {
                                    typeface = Typeface.createFromAsset(getAssets(), fonts[fontTypePosition] + ".otf");
                                } else {
                                    typeface = Typeface.createFromAsset(getAssets(), fonts[fontTypePosition] + ".ttf");
                                }
                                bubbleTextView.setTextTypeface(typeface);
                            }
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), "Text can not be empty", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            @Override
            public void onTop(BubbleTextView bubbleTextView) {
                // This local position hides the static frame index of the same name. A bubble that
                // is already last stays put; any other bubble is removed and appended, so it ends
                // up last in mViews.
                int position = mViews.indexOf(bubbleTextView);
                if (position == mViews.size() - 1) {
                    return;
                }

                mViews.add(mViews.remove(position));
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bubble fills the container and, added after the existing children, draws on top of
        // them. It then joins mViews and becomes the text bubble in edit mode.
        frame_sticker_container.addView(bubbleTextView, lp);
        mViews.add(bubbleTextView);
        setCurrentEdit(bubbleTextView);
    }

    /**
     * Counterpart of the static setCurrentEdit for text bubbles: only one bubble is in edit mode
     * at a time. The argument must not be null.
     */
    private void setCurrentEdit(BubbleTextView bubbleTextView) {
        if (mCurrentEditTextView != null)
            mCurrentEditTextView.setInEdit(false);

        mCurrentEditTextView = bubbleTextView;
        mCurrentEditTextView.setInEdit(true);
    }

    // type 0 flips vertically, type 1 horizontally
    public static Bitmap flipImage(Bitmap src, int type) {
        // Any type other than 0 or 1 leaves the matrix as identity, so both bitmaps are copied
        // unflipped. originalBrightness must be non-null, which both flip click handlers check.
        Matrix matrix = new Matrix();
        if (type == 0) {
            matrix.preScale(1.0f, -1.0f);
        } else if (type == 1) {
            matrix.preScale(-1.0f, 1.0f);
        }
        // originalBrightness is flipped too, so later brightness changes start from the flipped
        // unadjusted image. The flip is therefore kept when the slider moves again.
        originalBrightness = Bitmap.createBitmap(originalBrightness, 0, 0, originalBrightness.getWidth(), originalBrightness.getHeight(), matrix, true);
        // A mutable ARGB_8888 copy of the flipped src is returned for display.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Recomputes the shown bitmap from originalBrightness on a background thread and sets it on
     * img_editing on the UI thread. The contrast factor is progress / 100, so 75 gives 0.75, and
     * the offset is always 1. The progress field is read when the task runs, so a task queued
     * earlier may use a later slider value.
     */
    class ChangeBrightness extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            return changeBitmapContrastBrightness(originalBrightness, (float) progress / 100, 1);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            img_editing.setImageBitmap(bitmap);
        }
    }
}
