package com.seldanor.encantadiaphotoeditor.view;

import android.content.Context;

/**
 * A sticker on the editor's canvas: moved, resized, raised and deleted by touch.
 */
public class StickerView extends CanvasItemView<StickerView> {

    public StickerView(Context context) {
        super(context);
    }

    /**
     * The base class reports delete, edit and raise through this listener; a sticker has no click
     * action.
     */
    public void setOperationListener(OperationListener operationListener) {
        listener = operationListener;
    }

    public interface OperationListener extends ItemListener<StickerView> {
    }
}
