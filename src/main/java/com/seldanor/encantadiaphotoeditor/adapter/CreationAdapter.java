/*
 * Shows a list of image file paths as square thumbnails, and a tap opens FrameShareActivity with
 * the tapped path passed through the static EditImage.fname. The adapter keeps its own copy of the
 * paths, and setCreationList replaces that copy before asking the list to redraw. getView inflates
 * a row only when no recycled view is offered and caches the ImageView in a ViewHolder kept as the
 * view's tag. It then binds the image and click handler for the position.
 */
package com.seldanor.encantadiaphotoeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seldanor.encantadiaphotoeditor.EditImage;
import com.seldanor.encantadiaphotoeditor.FrameShareActivity;
import com.seldanor.encantadiaphotoeditor.R;

import java.util.ArrayList;

public class CreationAdapter extends BaseAdapter {

    /**
     * This is a private copy that the constructor and setCreationList fill, so changes to the
     * caller's list show only after setCreationList.
     */
    private ArrayList<String> creationList = new ArrayList<>();
    private Context context;

    public CreationAdapter(ArrayList<String> creationList, Context context) {
        this.creationList.addAll(creationList);
        this.context = context;
    }
    @Override
    public int getCount() {
        return creationList.size();
    }

    @Override
    public Object getItem(int position) {
        return creationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.creation_list_layout, null);
            setView(convertView, viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setData(position, viewHolder);
        return convertView;
    }

    private void setView(View convertView, ViewHolder viewHolder) {
        viewHolder.img_creation = (ImageView) convertView.findViewById(R.id.img_creation);
        // The tile side is a quarter of the screen width less 3 pixels, for example 1080 / 4 - 3 =
        // 267, and it is set once per inflated row.
        int widthHeight = context.getResources().getDisplayMetrics().widthPixels /4 - 3;
        viewHolder.img_creation.getLayoutParams().width = widthHeight;
        viewHolder.img_creation.getLayoutParams().height = widthHeight;
    }

    private void setData(final int position, ViewHolder viewHolder) {
        ImageLoader.getInstance().displayImage("file://" + creationList.get(position), viewHolder.img_creation);
        viewHolder.img_creation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is set before the activity starts so the next screen can read the chosen
                // path.
                EditImage.fname = creationList.get(position);
                context.startActivity(new Intent(context, FrameShareActivity.class));
            }
        });
    }

    public void setCreationList(ArrayList<String> creationList) {
        this.creationList.clear();
        this.creationList.addAll(creationList);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView img_creation;
        View view_to_disable;
    }
}
