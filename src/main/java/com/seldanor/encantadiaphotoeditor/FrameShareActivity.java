/*
 * Shows the last saved image, whose path EditImage keeps in the static fname, and offers it to
 * other apps through the system chooser when the share icon is tapped.
 */
package com.seldanor.encantadiaphotoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Shows the image at EditImage.fname and shares it.
 */
public class FrameShareActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_share);
        ImageLoader.getInstance().displayImage("file://" + EditImage.fname, (ImageView) findViewById(R.id.img_saved));
        findViewById(R.id.img_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        // The file itself is attached as a stream, typed as JPEG.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(EditImage.fname)));
        startActivity(Intent.createChooser(share, "Share image"));
    }
}
