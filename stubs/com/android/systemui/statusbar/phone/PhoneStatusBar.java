// Stand-in for SystemUI's PhoneStatusBar (the host app's class that the module hooks); only what
// the hooks name.
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PhoneStatusBar {
    private final Context mContext;
    private FrameLayout mNotificationPanel;

    public PhoneStatusBar(Context context) {
        mContext = context;
    }

    protected void makeStatusBarView() {
        // A plain FrameLayout here; SystemUI finds its NotificationPanelView among inflated views.
        mNotificationPanel = new FrameLayout(mContext);
        mNotificationPanel.setBackground(new ColorDrawable(0xff212121));
        mNotificationPanel.addView(new TextView(mContext));
        mNotificationPanel.addView(new View(mContext));
    }
}
