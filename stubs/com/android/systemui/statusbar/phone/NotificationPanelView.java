// Stand-in for SystemUI's NotificationPanelView (the host app's class that the module hooks); only
// what the hooks name.
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NotificationPanelView extends FrameLayout {
    private StatusBarHeaderView mHeader;
    private ViewGroup mQsContainer;

    public NotificationPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Built in code here; SystemUI's onFinishInflate finds these among inflated views.
        mHeader = new StatusBarHeaderView(getContext(), null);
        mHeader.setBackground(new ColorDrawable(0xff263238));
        mHeader.addView(new TextView(getContext()));
        mQsContainer = new FrameLayout(getContext());
        mQsContainer.setBackground(new ColorDrawable(0xff37474f));
        mQsContainer.setPadding(8, 8, 8, 8);
        mQsContainer.addView(new View(getContext()));
        mQsContainer.addView(new TextView(getContext()));
        addView(mHeader);
        addView(mQsContainer);
    }
}
