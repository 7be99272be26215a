/*
 * Posted to the UI thread by LoadPostThread when no post could be fetched, and shows the long
 * p_error toast there.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.widget.Toast;

final class PostFetchErrorToastRunnable implements Runnable
{
    final LoadPostThread parent;
    
    private final Context context;
    
    PostFetchErrorToastRunnable(final LoadPostThread parent, final Context c)
    {
        this.parent = parent;
        this.context = c;
    }
    
    @Override
    public final void run() 
    {
        Toast.makeText(context, R.string.p_error, Toast.LENGTH_LONG).show();
    }
}
