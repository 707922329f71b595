/*
 * Supplies dropdown rows that each show one name from a font-name array, all drawn in one Roboto
 * typeface loaded from assets when the adapter is built. A row is inflated only when no recycled
 * view is offered, and its TextView is cached in a ViewHolder held as the view's tag. Only the
 * text changes per position.
 */
package com.seldanor.encantadiaphotoeditor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldanor.encantadiaphotoeditor.R;

public class FontStyleAdapter extends BaseAdapter {

    private String[] fonts;
    private Context context;
    private Typeface robotoRegular;

    public FontStyleAdapter(String[] fonts, Context context) {
        this.fonts = fonts;
        this.context = context;
        // The typeface is loaded once here, so every row shares one Typeface instead of reading
        // the asset for each row.
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "RobotoRegular.ttf");
    }
    @Override
    public int getCount() {
        return fonts.length;
    }

    @Override
    public Object getItem(int position) {
        return fonts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.font_option_dropdown_layout, null);
            setView(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setData(viewHolder, position);
        return convertView;
    }

    private void setView(ViewHolder viewHolder, View convertView) {
        viewHolder.txt_font_name = (TextView) convertView.findViewById(R.id.txt_font_name);
        // The typeface does not vary by position, so it is set only when the row is first
        // inflated.
        viewHolder.txt_font_name.setTypeface(robotoRegular);
    }

    private void setData(ViewHolder viewHolder, int position) {
        // The text is reset on each call because a recycled row may have shown another font name.
        viewHolder.txt_font_name.setText(fonts[position]);
    }

    class ViewHolder {
        public TextView txt_font_name;
    }
}
