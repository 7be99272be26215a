/*
 * Small replacement of the third-party pull-to-refresh list (com.markupartist.android.widget),
 * written from the app's callers. Row 0 is its header: tapping it, or
 * pulling the list down past the header's height and letting go, shows the refreshing state and
 * calls the listener; onRefreshComplete() puts the header back.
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
    private OnRefreshListener listener;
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
        header = LayoutInflater.from(context).inflate(LayoutRes.pullToRefreshHeader, this, false);
        label = (TextView) header.findViewById(IdRes.pullToRefreshText);
        arrow = (ImageView) header.findViewById(IdRes.pullToRefreshImage);
        progress = (ProgressBar) header.findViewById(IdRes.pullToRefreshProgress);
        // Nothing supplies a last-update time.
        header.findViewById(IdRes.pullToRefreshUpdatedAt).setVisibility(View.GONE);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Not selectable, so the item click listeners never see row 0.
        addHeaderView(header, null, false);
        // The header starts and stays on screen as row 0. The library instead scrolls to row 1 so
        // that the header is hidden until pulled.
        onRefreshComplete();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows the refreshing state without calling the listener. */
    public void prepareForRefresh() {
        refreshing = true;
        arrow.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        label.setText(StringRes.refreshingLabel);
    }

    /** Back to the tap label. */
    public void onRefreshComplete() {
        refreshing = false;
        progress.setVisibility(View.GONE);
        arrow.setImageResource(DrawableRes.pullToRefreshArrow);
        arrow.setVisibility(View.VISIBLE);
        label.setText(StringRes.tapLabel);
    }

    private void refresh() {
        if (refreshing) {
            return;
        }
        prepareForRefresh();
        if (listener != null) {
            listener.onRefresh();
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
                label.setText(pulledFarEnough(event) ? StringRes.releaseLabel : StringRes.pullLabel);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pulling) {
                pulling = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pulledFarEnough(event)) {
                    refresh();
                } else {
                    label.setText(StringRes.tapLabel);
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

    public interface OnRefreshListener {

        /** The user asked for a refresh by tapping the header or pulling it down. */
        void onRefresh();
    }
}
