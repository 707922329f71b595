/*
 * Lists the frame images bundled under assets/frames and shows them in a three-column grid,
 * passing each entry to the adapter as a full asset path.
 */
package com.seldanor.encantadiaphotoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.seldanor.encantadiaphotoeditor.adapter.FrameAdapter;

import java.io.IOException;

/**
 * Grid of the frames in assets/frames; FrameAdapter records the pick in EditImage.position.
 */
public class FrameList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If listing the folder fails, this empty array stays and the grid shows nothing.
        String[] frames = new String[0];
        try {
            frames = getAssets().list("frames");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < frames.length; i++) {
            // AssetManager.list gives bare names, so each gets its folder back to form a path that
            // can be opened from the assets.
            frames[i] = "frames/" + frames[i];
        }
        GridView grid_frames = new GridView(this);
        grid_frames.setNumColumns(3);
        grid_frames.setAdapter(new FrameAdapter(frames, this));
        setContentView(grid_frames);
    }
}
