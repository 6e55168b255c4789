// Stand-in for SystemUI's StatusBarHeaderView (the host app's class that the module hooks); only
// what the hooks name.
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class StatusBarHeaderView extends RelativeLayout {
    private int mCollapsedHeight;
    private int mExpandedHeight;

    public StatusBarHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadDimens() {
        // Fixed 48/96 dp here; SystemUI reads these from dimension resources.
        float density = getResources().getDisplayMetrics().density;
        mCollapsedHeight = Math.round(48 * density);
        mExpandedHeight = Math.round(96 * density);
    }
}
