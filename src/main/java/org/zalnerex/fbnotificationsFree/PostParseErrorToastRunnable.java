/*
 * Posted to the UI thread by LoadPostThread when the fetched post failed to parse, and shows the
 * same long p_error toast as the fetch error.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.widget.Toast;

final class PostParseErrorToastRunnable implements Runnable
{
    final LoadPostThread parent;
    
    private final Context context;
    
    PostParseErrorToastRunnable(final LoadPostThread parent, final Context c)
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
