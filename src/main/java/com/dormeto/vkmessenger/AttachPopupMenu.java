/*
 * A popup menu offering camera, gallery and location choices, each shown in bold type. Every
 * click, on an item or on the menu's own background, first closes the menu and then, if a listener
 * is set, reports the chosen item. A background click matches no item and only closes the menu.
 * The location item can be hidden together with its separator.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.AttachListener;
import unnamed.TypefaceUtil;

public class AttachPopupMenu extends RelativeLayout implements View.OnClickListener
{
    private TextView cameraItem;
    private TextView galleryItem;
    private TextView locationItem;
    private ImageView gallerySeparator;
    private AttachListener listener;

    public AttachPopupMenu(Context context)
    {
        super(context);
        init(context);
    }

    public AttachPopupMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx)
    {
        LayoutInflater.from(ctx).inflate(R.layout.attach_popup_menu, this, true);
        cameraItem = (TextView) findViewById(R.id.attach_camera);
        TypefaceUtil.applyBold(ctx, cameraItem);
        cameraItem.setOnClickListener(this);
        galleryItem = (TextView) findViewById(R.id.attach_gallery);
        TypefaceUtil.applyBold(ctx, galleryItem);
        galleryItem.setOnClickListener(this);
        gallerySeparator = (ImageView) findViewById(R.id.attach_gallery_separator);
        locationItem = (TextView) findViewById(R.id.attach_location);
        TypefaceUtil.applyBold(ctx, locationItem);
        locationItem.setOnClickListener(this);
        // The root view listens too, so tapping outside the items dismisses the menu.
        setOnClickListener(this);
    }

    public void onClick(View v)
    {
        // The menu is hidden before the listener runs, so it closes even when no listener is set.
        setVisibility(View.GONE);
        if (listener != null)
            switch (v.getId())
            {    
                case R.id.attach_camera:
                    listener.onCameraSelected();
                    break;

                case R.id.attach_gallery:
                    listener.onGallerySelected();
                    break;

                case R.id.attach_location:
                    listener.onLocationSelected();
                    break;
            }
    }
    
    /**
     * The separator's visibility always matches the location item's.
     */
    public void setAttachLocationItemVisible(boolean visible)
    {
        if (visible)
        {
            locationItem.setVisibility(View.VISIBLE);
            gallerySeparator.setVisibility(View.VISIBLE);
        }
        else
        {
            locationItem.setVisibility(View.GONE);
            gallerySeparator.setVisibility(View.GONE);
        }
    }

    public void setListener(AttachListener listener)
    {
        this.listener = listener;
    }

}
