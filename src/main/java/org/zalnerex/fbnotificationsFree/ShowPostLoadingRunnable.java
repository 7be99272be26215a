/*
 * Switches a ViewPost into its loading state. It hides the content scroll, shows the loading panel
 * and starts the panel's animation, unless loading has already been cleared.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

final class ShowPostLoadingRunnable implements Runnable
{
    final ViewPost post;
    
    ShowPostLoadingRunnable(final ViewPost post)
    {
        this.post = post;
    }
    
    @Override
    public final void run() 
    {
        // A post that has already loaded (loading cleared) keeps its content in view.
        if (!post.loading)
        {
            return;
        }
        
        ((ImageView)post.findViewById(R.id.PostLoadingProgress)).setImageResource(R.drawable.loading);
        // The drawable just set from R.drawable.loading is cast to AnimationDrawable; the null
        // check keeps start from running on an image view with no drawable.
        final AnimationDrawable loadingAnim = (AnimationDrawable)((ImageView)post.findViewById(R.id.PostLoadingProgress)).getDrawable();
        
        if (loadingAnim != null)
        {
            loadingAnim.start();
        }
        
        ((ScrollView)post.findViewById(R.id.PostContentScroll)).setVisibility(View.GONE);
        
        ((RelativeLayout)post.findViewById(R.id.PostLoading)).setVisibility(View.VISIBLE);  
    }
}
