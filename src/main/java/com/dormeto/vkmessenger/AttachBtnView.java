/*
 * A compound view that inflates the attach_btn layout into itself and sends clicks on both itself
 * and its inner delete button to one shared handler. setDeleteBtnVisible shows or removes that
 * delete button.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class AttachBtnView extends RelativeLayout implements View.OnClickListener
{
    private ImageButton deleteBtn;
    
    public AttachBtnView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        init(ctx);
    }
    
    public AttachBtnView(Context context)
    {
        super(context);
        init(context);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
        }
    }
    
    public void setDeleteBtnVisible(boolean visible)
    {
        // GONE rather than INVISIBLE, so a hidden delete button also gives up its layout space.
        deleteBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    private void init(Context ctx)
    {
        LayoutInflater.from(ctx).inflate(R.layout.attach_btn, this, true);
        setClickable(true);
        setFocusable(true);
        deleteBtn = (ImageButton) findViewById(R.id.attach_delete);
        deleteBtn.setOnClickListener(this);
        setClickable(true);
        setOnClickListener(this);
    }
}
