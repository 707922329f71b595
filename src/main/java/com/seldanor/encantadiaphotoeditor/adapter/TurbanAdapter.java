/*
 * Lists sticker images from the app's assets in a RecyclerView, and a tap turns the image into a
 * StickerView placed on the editing screen. The new sticker is added full-size to
 * EditImage.frame_sticker_container, appended to EditImage.mViews and made the current edit, while
 * its bitmap arrives asynchronously from the image loader. A listener on each sticker keeps that
 * shared static state in step. Deleting removes the sticker from both the list and the container,
 * editing moves the edit flag to it, and bringing it to the top moves it to the end of mViews.
 */
package com.seldanor.encantadiaphotoeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.seldanor.encantadiaphotoeditor.EditImage;
import com.seldanor.encantadiaphotoeditor.R;
import com.seldanor.encantadiaphotoeditor.view.StickerView;

public class TurbanAdapter extends RecyclerView.Adapter<TurbanAdapter.ViewHolder> {

    private String[] turbans;
    private Context context;

    public TurbanAdapter(String[] turbans, Context context) {
        this.turbans = turbans;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.turban_list_layout,parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Holders are recycled, so both branches are needed: the last row hides view_to_disable
        // and every other row must show it again.
        if (position == turbans.length-1) {
            holder.view_to_disable.setVisibility(View.GONE);
        } else {
            holder.view_to_disable.setVisibility(View.VISIBLE);
        }


        ImageLoader.getInstance().displayImage("assets://"+turbans[position], holder.img_turbn);
        // A new listener is set on each bind, so a recycled holder adds the sticker for its
        // current position.
        holder.img_turbn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addStickerView(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return turbans.length;
    }

    private void setView(View convertView, ViewHolder viewHolder) {
        viewHolder.img_turbn = (ImageView) convertView.findViewById(R.id.img_turbn);
    }

    /**
     * Binds the image and click handler the same way as onBindViewHolder, without the visibility
     * toggle.
     */
    private void setData(ViewHolder viewHolder, final int position) {
        ImageLoader.getInstance().displayImage("assets://"+turbans[position], viewHolder.img_turbn);
        viewHolder.img_turbn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addStickerView(position);
            }
        });
    }

    /**
     * The class is inner rather than static, so its constructor can read the adapter's context for
     * the screen width.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        ImageView img_turbn;
        View view_to_disable;
        public ViewHolder(View view) {
            super(view);
            img_turbn = (ImageView) view.findViewById(R.id.img_turbn);
            // Only the width is set, to a quarter of the screen, for example 1080 / 4 = 270
            // pixels.
            img_turbn.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels/4;
            view_to_disable = view.findViewById(R.id.view_to_disable);
        }
    }

    private void addStickerView(int pos) {
        // The view is built and added before its bitmap loads; onLoadingComplete sets the bitmap
        // later, and the other callbacks leave the view unchanged.
        final StickerView stickerView = new StickerView(context);
        ImageLoader.getInstance().loadImage("assets://"+turbans[pos], new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                stickerView.setBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick() {
                // The sticker is removed from both the list and the container so the two stay
                // matched.
                EditImage.mViews.remove(stickerView);
                EditImage.frame_sticker_container.removeView(stickerView);
            }

            @Override
            public void onEdit(StickerView stickerView) {
                // Only one sticker is in edit mode, so the previous current view is turned off
                // before this one takes its place.
                EditImage.mCurrentView.setInEdit(false);
                EditImage.mCurrentView = stickerView;
                EditImage.mCurrentView.setInEdit(true);
            }

            @Override
            public void onTop(StickerView stickerView) {
                // Move the sticker to the end of the list unless it is already last
                int position = EditImage.mViews.indexOf(stickerView);
                if (position==EditImage.mViews.size()-1) {
                    return;
                }
                // For example, with [A, B, C], onTop(A) removes index 0 and appends it, giving [B,
                // C, A]; only the list order changes, not the container's child order.
                EditImage.mViews.add(EditImage.mViews.remove(position));
            }
        });
        // MATCH_PARENT in both directions makes the sticker view cover the whole container.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        EditImage.frame_sticker_container.addView(stickerView, layoutParams);
        EditImage.mViews.add(stickerView);
        EditImage.setCurrentEdit(stickerView);
    }
}
