/*
 * Starts editing and shows past work. A tap on the gallery icon checks for the storage permission,
 * asks for it if it is missing, opens the system picker and hands the chosen image's file path to
 * EditImage under the "imagePath" extra. Each time the screen resumes, the save folder is read
 * again, so the grid of creations includes anything saved in the meantime.
 */
package com.seldanor.encantadiaphotoeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.GridView;

import com.seldanor.encantadiaphotoeditor.adapter.CreationAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: picks a photo into the editor and lists the saved creations.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private static final int PICK_GALLERY = 201;
    private CreationAdapter creationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        creationAdapter = new CreationAdapter(new ArrayList<String>(), this);
        ((GridView) findViewById(R.id.grid_creations)).setAdapter(creationAdapter);
        findViewById(R.id.img_gallery).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The folder EditImage.SaveImage writes to; only image files are listed.
        File[] files = new File(Environment.getExternalStorageDirectory(), getString(R.string.fol_name)).listFiles();
        ArrayList<String> creations = new ArrayList<>();
        // listFiles gives null when the folder does not exist yet, for instance before the first
        // save; the grid is then given an empty list.
        if (files != null) {
            for (File file : files) {
                // The name is lower-cased and must end in the extension, since matches tests the
                // whole string: "A.JPG" is listed, "a.jpg.bak" is not.
                if (file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png)")) {
                    creations.add(file.getAbsolutePath());
                }
            }
        }
        creationAdapter.setCreationList(creations);
    }

    @Override
    public void onClick(View v) {
        // Saving in the editor needs the storage permission, so it is asked for before the pick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 101 is the request code checked in onRequestPermissionsResult; if the user refuses,
            // nothing more happens.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            pickPhotoFromGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens only when the one requested permission comes back granted; an empty
        // result, as on an interrupted request, does nothing.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhotoFromGallery();
        }
    }

    private void pickPhotoFromGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored.
        if (requestCode == PICK_GALLERY && resultCode == RESULT_OK) {
            startActivity(new Intent(this, EditImage.class).putExtra("imagePath", getPath(data.getData())));
        }
    }

    /**
     * As EditImage.getPath: the MediaStore DATA column, or the Uri's own path when there is no
     * cursor.
     */
    private String getPath(Uri uri) {
        // Only the DATA column is asked for; when the query yields a cursor, its first row holds
        // the file path.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }
}
