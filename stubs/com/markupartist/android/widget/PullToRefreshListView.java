/*
 * Small replacement of the third-party pull-to-refresh list (com.markupartist.android.widget,
 * obfuscated member names), written from the app's callers. Row 0 is its header: tapping it, or
 * pulling the list down past the header's height and letting go, shows the refreshing state and
 * calls the listener; c() puts the header back.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.markupartist.android.widget.resources.DrawableRes;
import com.markupartist.android.widget.resources.IdRes;
import com.markupartist.android.widget.resources.LayoutRes;
import com.markupartist.android.widget.resources.StringRes;

public class PullToRefreshListView extends ListView {

    private View header;
    private TextView label;
    private ImageView arrow;
    private ProgressBar progress;
    private b listener;
    private boolean refreshing;
    private boolean pulling;
    private float pullStartY;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        header = LayoutInflater.from(context).inflate(LayoutRes.mainLayout, this, false);
        label = (TextView) header.findViewById(IdRes.firstId);
        arrow = (ImageView) header.findViewById(IdRes.secondId);
        progress = (ProgressBar) header.findViewById(IdRes.thirdId);
        // Nothing supplies a last-update time.
        header.findViewById(IdRes.fourthId).setVisibility(View.GONE);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Not selectable, so the item click listeners never see row 0.
        addHeaderView(header, null, false);
        c();
    }

    /** setOnRefreshListener */
    public void a(b listener) {
        this.listener = listener;
    }

    /** prepareForRefresh: shows the refreshing state without calling the listener. */
    public void a() {
        refreshing = true;
        arrow.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        label.setText(StringRes.thirdString);
    }

    /** onRefreshComplete: back to the tap label. */
    public void c() {
        refreshing = false;
        progress.setVisibility(View.GONE);
        arrow.setImageResource(DrawableRes.iconDrawable);
        arrow.setVisibility(View.VISIBLE);
        label.setText(StringRes.fourthString);
    }

    private void refresh() {
        if (refreshing) {
            return;
        }
        a();
        if (listener != null) {
            listener.a();
        }
    }

    /** Watches every touch, also those that start on the header or go to the list's touch listener. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A pull only counts when it starts with the header on screen.
            pulling = !refreshing && getFirstVisiblePosition() == 0;
            pullStartY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (pulling) {
                label.setText(pulledFarEnough(event) ? StringRes.secondString : StringRes.firstString);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pulling) {
                pulling = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pulledFarEnough(event)) {
                    refresh();
                } else {
                    label.setText(StringRes.fourthString);
                }
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean pulledFarEnough(MotionEvent event) {
        return event.getY() - pullStartY > header.getHeight();
    }
}
