/*
 * Title bar view that inflates its own layout and exposes a center label, a back button that
 * finishes through FinishOnClickListener, and a right button that callers set up with
 * setRightButton.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.FinishOnClickListener;
import unnamed.TypefaceUtil;

public class Top extends RelativeLayout {

    private TextView centerLabel;
    private ImageButton backButton;
    private ImageButton rightButton;

    public Top(Context context) {
        super(context);
        initView(context);
    }

    public Top(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children join this RelativeLayout and the
        // findViewById calls below find them.
        inflater.inflate(R.layout.top, this, true);

        centerLabel = (TextView) findViewById(R.id.top_center_label);
        backButton = (ImageButton) findViewById(R.id.top_back_btn);
        rightButton = (ImageButton) findViewById(R.id.top_right_btn);

        TypefaceUtil.applyBold(context, centerLabel);

        backButton.setOnClickListener(new FinishOnClickListener(this, context));
    }

    public void setBackBtnVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    public void setRightButton(Drawable background, View.OnClickListener listener, int rightMargin) {
        rightButton.setBackgroundDrawable(background);
        rightButton.setOnClickListener(listener);
        rightButton.setVisibility(VISIBLE);
        // The cast relies on the button's params being margin params. The left margin is fixed at
        // 10 pixels and the right one comes from the caller in pixels; setLayoutParams re-applies
        // them so the change takes effect.
        ViewGroup.MarginLayoutParams margins = (MarginLayoutParams) rightButton.getLayoutParams();
        margins.setMargins(10, 0, rightMargin, 0);
        rightButton.setLayoutParams(margins);
    }

    public void setText(String text) {
        centerLabel.setText(text);
    }
}
