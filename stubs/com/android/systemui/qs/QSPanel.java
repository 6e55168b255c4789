// Stand-in for SystemUI's QSPanel (the host app's class that the module hooks); only what the hooks
// name.
package com.android.systemui.qs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class QSPanel extends FrameLayout {
    private final FrameLayout mDetail;

    public QSPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built in code here; SystemUI inflates it from a layout.
        mDetail = new FrameLayout(context);
        mDetail.setBackground(new ColorDrawable(0xff455a64));
        mDetail.setPadding(16, 16, 16, 16);
        mDetail.addView(new TextView(context));
        addView(mDetail);
    }
}
