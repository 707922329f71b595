/*
 * Shows frame images from the app's assets as square tiles. A tap stores the tile's index in the
 * static EditImage.position and finishes the hosting activity, so the screen that resumes next can
 * read the choice. The context passed in must be an Activity, because the click handler casts it
 * to call finish. Rows are inflated only when no recycled view is offered, and their ImageView is
 * cached in a ViewHolder held as the view's tag.
 */
package com.seldanor.encantadiaphotoeditor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seldanor.encantadiaphotoeditor.EditImage;
import com.seldanor.encantadiaphotoeditor.R;

public class FrameAdapter extends BaseAdapter {

    private String[] frames;
    private Context context;

    public FrameAdapter(String[] frames, Context context) {
        this.frames = frames;
        this.context = context;
    }
    @Override
    public int getCount() {
        return frames.length;
    }

    @Override
    public Object getItem(int position) {
        return frames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.frame_layout, null);
            setView(convertView, viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setData(viewHolder, position);
        return convertView;
    }

    private void setView(View convertView, ViewHolder viewHolder) {
        viewHolder.img_frame = (ImageView) convertView.findViewById(R.id.img_frame);
        // Three tiles fit across the screen width, less 3 pixels each, for example 1080 / 3 - 3 =
        // 357.
        int widthHeight = context.getResources().getDisplayMetrics().widthPixels / 3 - 3;
        viewHolder.img_frame.getLayoutParams().width = widthHeight;
        viewHolder.img_frame.getLayoutParams().height = widthHeight;
    }

    private void setData(ViewHolder viewHolder, final int position) {
        ImageLoader.getInstance().displayImage("assets://"+frames[position], viewHolder.img_frame);
        viewHolder.img_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is handed back, not the asset name, and it is written before finish so
                // it is set when the activity closes.
                EditImage.position = position;
                ((Activity)context).finish();
            }
        });
    }

    private class ViewHolder {
        public ImageView img_frame;
    }
}
