/*
 * A strip of attachment thumbnails with camera, gallery and location buttons that the user taps to
 * add more. Each add path (photo file, geo point, forwarded messages or a saved list) builds an
 * Attachment and passes it to addAttachment, which wraps it in an AttachmentItem with its own view
 * and delete button. addAttachment and removeItem keep the attachments list and the container's
 * child views in step, and both recompute which buttons show and whether the panel itself is
 * visible. Button taps and removals are reported to the AttachListener.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Attachment;
import unnamed.PhotoAttachment;
import unnamed.AttachmentItem;
import unnamed.AttachListener;
import unnamed.DeleteClickListener;
import unnamed.ForwardedCountText;
import unnamed.GeoAttachment;
import unnamed.ImageUtil;

public class AttachPanelView extends LinearLayout implements View.OnClickListener
{
    /**
     * Side length in pixels of one item square, taken from the camera button's drawable width in
     * init. It is static, so the map screen reads it and every new panel sets it again.
     */
    public static int itemSize;
    /**
     * AttachmentItem entries in the order they were added.
     */
    private List attachments;
    private LinearLayout container;
    private View photoBtn;
    private View galleryBtn;
    private View geoBtn;
    private AttachListener listener;
    private LayoutInflater inflater;
    private boolean mapsAvailable;
    /**
     * Set through setGeoBtnVisible: true while the geo button is hidden for an attached geo item.
     */
    private boolean geoAttached;
    
    public AttachPanelView(Context context)
    {
        super(context);
        init(context);
    }

    public AttachPanelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public static void removeItemFrom(AttachPanelView panel, AttachmentItem item)
    {
        panel.removeItem(item);
    }

    public void addAttachment(Attachment attachment, Bitmap thumbnail)
    {
        // Only one geo item is allowed. A second one is dropped silently, and the first one hides
        // the geo button.
        if (attachment.geo != null)
        {
            if (isGeoAttached())
                return;
            setGeoBtnVisible(false);
        }
        AttachmentItem item = new AttachmentItem(attachment);
        // The thumbnail must not be null. Its corners are rounded with radius width / 12 (e.g. 8
        // for a 96-pixel image), and the result replaces attachment.thumbnail.
        attachment.thumbnail = ImageUtil.makeRounded(thumbnail, thumbnail.getWidth() / 12);
        item.view = inflater.inflate(R.layout.attach_btn, null);
        item.view.setBackgroundDrawable(new BitmapDrawable(attachment.thumbnail));
        // Using the geo button's layout params gives each item the same size and spacing as the
        // buttons.
        item.view.setLayoutParams(geoBtn.getLayoutParams());
        item.deleteBtn = (ImageButton) item.view.findViewById(R.id.attach_delete);
        item.deleteBtn.setVisibility(View.VISIBLE);
        item.deleteBtn.setOnClickListener(new DeleteClickListener(this, item));
        item.text = (TextView) item.view.findViewById(R.id.attach_text);
        if (attachment.forwarded != null && attachment.forwarded.size() > 0)
        {
            item.text.setVisibility(View.VISIBLE);
            item.text.setText(ForwardedCountText.format(attachment.forwarded.size()));
        }
        attachments.add(item);
        container.addView(item.view);
        container.invalidate();
        setVisible(true);
        // The camera and gallery buttons are hidden once the panel is full and shown otherwise.
        if (isFull())
            setPhotoBtnsVisible(false);
        else
            setPhotoBtnsVisible(true);
    }

    public void addForwarded(List forwarded, Bitmap icon)
    {
        Attachment a = new Attachment();
        a.forwarded = forwarded;
        addAttachment(a, icon);
    }

    public void addPhoto(String path)
    {
        Attachment attachment = new Attachment();
        attachment.photo = new PhotoAttachment();
        attachment.photo.path = path;
        // The target size is the camera button's drawable width. The file is decoded with
        // sampling, then scaled and cropped to a square of that size.
        int size = photoBtn.getBackground().getIntrinsicWidth();
        try
        {
            Bitmap b = ImageUtil.decodeSampledFile(new File(path), size, size);
            b = ImageUtil.scaleBitmap(b, size);
            b = ImageUtil.cropToSquare(b, size);
            addAttachment(attachment, b);
        }
        catch (Throwable e)
        {
            // Any failure, including an OutOfMemoryError while decoding, is only logged, and the
            // photo is not added.
            Log.e("AttachPanelView", "Failed to add image attachment!", e);
        }
    }

    public void addGeo(String lat, String lon, Bitmap map)
    {
        // Checked here as well as in addAttachment, so a second geo returns before any Attachment
        // is built.
        if (!geoAttached)
        {
            Attachment attachment = new Attachment();
            attachment.geo = new GeoAttachment();
            attachment.geo.latitude = lat;
            attachment.geo.longitude = lon;
            try
            {
                addAttachment(attachment, map);
            }
            catch (Throwable x)
            {
                Log.e("AttachPanelView", "Failed to add geo attachment!", x);
            }
        }
    }

    public void addAttachments(List attachments)
    {
        // A null list adds nothing. Each entry reuses its stored thumbnail, so every entry must
        // carry one.
        if (attachments != null)
            for (Attachment attachment : (List<Attachment>) attachments)
                addAttachment(attachment, attachment.thumbnail);
    }

    public List getAttachments()
    {
        // Returns a new list of the wrapped Attachment objects in display order; changing it does
        // not change the panel.
        List ret = new ArrayList(attachments.size());
        for (AttachmentItem item : (List<AttachmentItem>) attachments)
            ret.add(item.attachment);

        return ret;
    }

    public boolean isFull()
    {
        // A geo item does not count against the limit of five. So 5 photos alone are full, 4
        // photos plus geo (5 items) are not, and 5 photos plus geo (6 items) are.
        return (isGeoAttached() && getAttachmentCount() >= 6) || (!isGeoAttached() && getAttachmentCount() == 5);
    }

    public boolean isGeoAttached()
    {
        return geoAttached;
    }

    public void onClick(View v)
    {
        // Taps are ignored until a listener is set.
        if (listener != null)
            switch (v.getId())
            {
                case R.id.attach_photo_btn:
                    listener.onCameraSelected();
                    break;

                case R.id.attach_gallery_btn:
                    listener.onGallerySelected();
                    break;

                case R.id.attach_geo_btn:
                    listener.onLocationSelected();
                    break;
            }
    }
    
    public int getAttachmentCount()
    {
        return attachments.size();
    }

    public void setListener(AttachListener listener)
    {
        this.listener = listener;
    }
    
    public boolean isMapsAvailable()
    {
        return mapsAvailable;
    }

    /**
     * Goes backwards because removeItem shrinks the list. Each removal calls
     * listener.onAttachCancelled, so a listener must be set.
     */
    public void removeAll()
    {
        for (int i = attachments.size() - 1; i >= 0; i--)
        {
            removeItem((AttachmentItem) attachments.get(i));
        }

    }

    private void init(Context ctx)
    {
        LayoutInflater.from(ctx).inflate(R.layout.attach_panel, this, true);
        inflater = LayoutInflater.from(ctx);
        attachments = new ArrayList();
        container = (LinearLayout) findViewById(R.id.attach_container);
        
        // The maps add-on may be missing on the device
        try 
        {
            // Only whether the lookup succeeds matters; no map class is instantiated here.
            Class.forName("com.google.android.maps.MapView");
            mapsAvailable = true;
        } 
        catch (ClassNotFoundException na)
        {
            mapsAvailable = false;
        }
            
        photoBtn = findViewById(R.id.attach_photo_btn);
        photoBtn.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.attach_photo_selector));
        photoBtn.setOnClickListener(this);
        
        galleryBtn = findViewById(R.id.attach_gallery_btn);
        galleryBtn.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.attach_gallery_selector));
        galleryBtn.setOnClickListener(this);

        geoBtn = findViewById(R.id.attach_geo_btn);
        geoBtn.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.attach_geo_selector));
        geoBtn.setOnClickListener(this);
        
        // Only the button is hidden; geoAttached stays false, as no geo item exists.
        if (!mapsAvailable)
            geoBtn.setVisibility(View.GONE);
        
        itemSize = photoBtn.getBackground().getIntrinsicWidth();
    }

    private void removeItem(AttachmentItem item)
    {
        // The item leaves the list first, so isFull and the size check below see the new count.
        attachments.remove(item);
        container.removeView(item.view);
        container.invalidate();
        if (item.attachment.geo != null)
            setGeoBtnVisible(true);
        // Only photo files inside the app cache directory are deleted; files from elsewhere are
        // left alone.
        if (item.attachment.photo != null && ImageUtil.isInCacheDirectory(item.attachment.photo.path))
        {
            File file = new File(item.attachment.photo.path);
            file.delete();
        }
        if (!isFull())
            setPhotoBtnsVisible(true);
        if (attachments.size() == 0)
            setVisible(false);
        // Called on every removal, so the listener must not be null here.
        listener.onAttachCancelled();
    }

    private void setGeoBtnVisible(boolean visible)
    {
        // The flag and the button move together: hiding the button marks a geo as attached, and
        // showing it marks none.
        geoAttached = !visible;
        geoBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setPhotoBtnsVisible(boolean visible)
    {
        photoBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        galleryBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setVisible(boolean visible)
    {
        // GONE removes the whole panel from the layout once it has no items.
        if (visible)
        {
            if (getVisibility() != View.VISIBLE)
                setVisibility(View.VISIBLE);
        }
        else
        if (getVisibility() != View.GONE)
            setVisibility(View.GONE);
    }

}
