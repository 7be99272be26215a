/*
 * Builds every row of the feed list, inflating a fresh view on each call. A parsed post gets the
 * feedpreview layout: a title from sender and recipients, the message body, a time, the sender
 * picture, an app icon and a link preview; any other position gets the feedmore footer. Each image
 * is looked up first in feed.bitmapCache, then usually in the disk ImageCache. If neither has it
 * and the list is idle (lastScrollState 0), a placeholder is shown and the post goes on
 * senderPicQueue, appIconQueue or thumbQueue. IconLoaderThread drains those queues, fills
 * bitmapCache and asks for a redraw.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;
import org.zalnerex.fbnotificationsFree.notification.PostComment;
import org.zalnerex.fbnotificationsFree.notification.PostUser;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

/**
 * Array adapter over the feed's posts. feed supplies the shared caches, queues, scroll state and
 * paging flag that getView reads and writes.
 */
final class FeedAdapter extends ArrayAdapter
{
	final FeedList feed;
    /**
     * Same list that is passed to ArrayAdapter. getView reads it directly and casts each entry to
     * FacebookPost, so every element must be one.
     */
    private ArrayList items = null;

    public FeedAdapter(FeedList feed, Context context, ArrayList items) {
    	super(context, 0, items);
    	this.feed = feed;
        this.items = items;
    }

    /**
     * convertView is ignored, so each call repeats the cache lookups and may try to queue the same
     * post again. The queues' contains checks keep a post from being queued twice.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v;

		// Read on every call, so a change to p_cache applies to the next row drawn. "sd" is used
		// when the setting is unset.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(feed);
        // A position at or past the list size, e.g. position 20 in a 20-item list, gives null and
        // falls to the footer branch, as does an unparsed post.
        final FacebookPost post = (items.size() > position ? (FacebookPost)items.get(position) : null);
        
        if (post != null && post.isParsed()) {
        	LayoutInflater vi = (LayoutInflater)feed.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = vi.inflate(R.layout.feedpreview, null);
	
        	BaseNotification notification = post.getKind();
        	
        	// Title
        	TextView title = (TextView)v.findViewById(R.id.FeedTitle);
        	Vector to = post.getTo();
                PostUser from = post.getFrom();
                // For an inbox thread the title's sender is the last comment's sender when it has
                // one, rather than the post's From.
                if (notification instanceof InboxMessageNotification) {
                    if (post.getComments() != null && !post.getComments().isEmpty()) {
                        PostComment last = (PostComment)post.getComments().lastElement();
                        if (last != null) {
                            from = last.getSender();
                        }
                    }
                }
                // Recipient names are joined with ", " after the sender, so from A to [B, C] gives
                // "A > B, C". With no sender the post name takes its place; with neither, the
                // title keeps the layout's text.
                if (to != null && !to.isEmpty()) {
                    boolean isFirst = true;
                    StringBuffer toString = new StringBuffer();
                    Iterator iter = to.iterator();
                    while (iter.hasNext()) {
                            PostUser sender = (PostUser)iter.next();
                            if (!isFirst) {
                                    toString.append(", "+sender.getName());
                            }
                            else {
                                    toString.append(sender.getName());
                                    isFirst = false;
                            }
                    }
                    if (from != null) {
                        title.setText(from.getName()+" > "+toString.toString());
                    }
                    else if (post.getName() != null) {
                        title.setText(post.getName()+" > "+toString.toString());
                    }
                }
                else if (from != null) {
                    title.setText(from.getName());
                }
                else if (post.getName() != null) {
                        title.setText(post.getName());
                }

                // Default key for the sender picture, replaced below by a user id when one exists.
                // The same string keys bitmapCache and the disk cache.
                String picture = notification.getSenderName();
                
        	// Body
        	TextView body = (TextView)v.findViewById(R.id.FeedBody);
                body.setMaxLines(5);
                // An inbox thread with comments shows its latest comment's text and uses that
                // comment's sender id for the picture. Every other post shows its own message and
                // its From id.
                if (notification instanceof InboxMessageNotification && post.getComments() != null && !post.getComments().isEmpty()) {
                        PostComment last = (PostComment)post.getComments().lastElement();
                        if (last.getSender() == null) {
                            FileLogger.getInstance().log(FeedList.logTag, "No From in comment, using sender for pic...", true);
                        }
                        else {
                            picture = last.getSender().getId();
                        }
                        if (last.getMessage() != null) {
                                body.setText(last.getMessage());
                                Linkify.addLinks(body, Linkify.ALL);
                                // Linkify installs a link movement method when it finds links.
                                // Clearing it keeps the links styled but drops the text view's own
                                // link handling.
                                body.setMovementMethod(null);
                        }
                        else {
                            // A null message removes the body entirely instead of leaving an empty
                            // line.
                            body.setVisibility(View.GONE);
                        }
                }
                else {
                    if (post.getFrom() == null) {
                            FileLogger.getInstance().log(FeedList.logTag, "No From in post, using sender for pic...", true);
                    }
                    else {
                            picture = post.getFrom().getId();
                    }
                    if (post.getMessage() != null) {
                            body.setText(post.getMessage());
                            Linkify.addLinks(body, Linkify.ALL);
                            body.setMovementMethod(null);
                    }
                    else {
                        body.setVisibility(View.GONE);
                    }
                }
                
        	// Timestamp
        	TextView timestamp = (TextView)v.findViewById(R.id.FeedTime);
        	// The created time wins, then the updated time. With neither, the text is set to
        	// empty.
        	String createdTime = post.getCreatedTime();
        	if (createdTime != null) {
        		timestamp.setText(createdTime);
        	}
        	else {
        		createdTime = post.getUpdatedTime();
        		if (createdTime != null) {
                		timestamp.setText(createdTime);
                	}
        		else {
        			timestamp.setText("");
        		}
        	}
        	
        	// Picture
                ImageView pic = (ImageView)v.findViewById(R.id.FeedPic);
                Bitmap icon = null;
                // The key is checked before taking the lock and read inside it. A key removed in
                // between gives null here, and the disk path below runs instead.
                if (feed.bitmapCache != null && feed.bitmapCache.containsKey(picture)) {
                        synchronized (feed.bitmapCache) {
                                icon = (Bitmap)feed.bitmapCache.get(picture);
                        }
                }
                if (icon != null) {
                        pic.setImageBitmap(icon);
                }
                else {
                        // The disk cache is skipped only when p_cache is "none" and the list is
                        // idle. In every other case, including "none" while scrolling, the disk
                        // cache is tried first.
                        if (prefs.getString("p_cache", "sd").equals("none") && feed.lastScrollState == 0) {
                                pic.setImageResource(R.drawable.icon);   
                                synchronized (feed.senderPicQueue) {
                                        if (!feed.senderPicQueue.contains(post)) {
                                                feed.senderPicQueue.add(post);
                                        }
                                }  
                        }
                        else {
                                ImageCache cache = ImageCache.getInstance(feed);
                                String cachedFile = cache.findCachedFile(picture);
                                if (cachedFile != null) {
                                        // Decoded to 50x50. A file that fails to decode is deleted
                                        // and treated as missing, so the picture gets queued for
                                        // download again.
                                        Bitmap image = ImageUtils.decodeScaled(cachedFile, 50, 50);
                                        if (image == null) {
                                                cache.deleteCachedFile(cachedFile);
                                                cachedFile = null;
                                        }
                                        else {
                                                Bitmap corners = ImageUtils.roundCorners(image);
                                                // roundCorners may return null or the same bitmap.
                                                // The source is recycled only when a distinct
                                                // rounded copy replaces it, so the bitmap shown is
                                                // never a recycled one.
                                                if (corners != null && corners != image) {
                                                        image.recycle();
                                                        image = corners;
                                                }
                                                synchronized (feed.bitmapCache) {
                                                        // cachedKeys keeps insertion order: adding the 101st
                                                        // key removes the key at index 0 and its bitmap,
                                                        // capping the counted entries at 100.
                                                        feed.cachedKeys.add(picture);
                                                        feed.bitmapCache.put(picture, image);
                                                        if (feed.cachedKeys.size() > 100) {
                                                                String lastRemoved = (String)feed.cachedKeys.remove(0);
                                                                feed.bitmapCache.remove(lastRemoved);
                                                        }
                                                }
                                                pic.setImageBitmap(image);
                                        }
                                }
                                // Downloads are queued only when lastScrollState is 0, so fast
                                // scrolling doesn't fill the queue; the placeholder is shown in
                                // that case only.
                                if (cachedFile == null && feed.lastScrollState == 0) {
                                        pic.setImageResource(R.drawable.icon);
                                        synchronized (feed.senderPicQueue) {
                                                synchronized (feed.senderPicQueue) {
                                                        if (!feed.senderPicQueue.contains(post)) {
                                                                        feed.senderPicQueue.add(post);
                                                        }
                                                }	    
                                        }
                                }
                        }
                }
                
        	// App icon
        	ImageView blockLink = (ImageView)v.findViewById(R.id.FeedBlock);
        	ImageView appIcon = (ImageView)v.findViewById(R.id.FeedAppIcon);
        	LinearLayout preview = (LinearLayout)v.findViewById(R.id.FeedPreview);
        	// Set icon for message notifications
        	if (notification instanceof InboxMessageNotification) {
        		appIcon.setImageResource(R.drawable.messages);
        		blockLink.setVisibility(View.GONE);
        		preview.setVisibility(View.GONE);
        	}
        	// Set icon for stream notifications
        	else if (notification instanceof GeneralNotification) {
        		// The post's own application id wins over the notification's. Null or the literal
        		// string "null" means no app and shows the closefriends icon.
        		String app = post.getApplicationId();
        		if (app == null) {
        			app = ((GeneralNotification)notification).getAppId();
        		}
        		if (app == null || app.equals("null")) {
        			appIcon.setImageResource(R.drawable.closefriends);
        		}
        		else {
        			Bitmap favicon = null;
        			// App icons share bitmapCache with pictures and thumbnails, keyed by the app
        			// id.
        			if (feed.bitmapCache != null && feed.bitmapCache.containsKey(app)) {
        				synchronized (feed.bitmapCache) {
        					favicon = (Bitmap)feed.bitmapCache.get(app);
        				}
        			}
        			if (favicon != null) {
        				appIcon.setImageBitmap(favicon);
        			}
        			else {
            			// Same rule as for the sender picture: "none" while idle goes straight to
            			// the download queue.
            			if (prefs.getString("p_cache", "sd").equals("none") && feed.lastScrollState == 0) {
            				appIcon.setImageResource(R.drawable.icon);
            				synchronized (feed.appIconQueue) {
            					if (!feed.appIconQueue.contains(post)) {
            						feed.appIconQueue.add(post);
            					}
            				}
            			}
            			else {
            				ImageCache cache = ImageCache.getInstance(feed);
            				String cachedFile = cache.findCachedFile(app);
            				if (cachedFile != null) {
            					// Unlike pictures and thumbnails, app icons are decoded at full
            					// size, are not rounded and are not added to cachedKeys, so the
            					// 100-entry limit never evicts them.
            					favicon = BitmapFactory.decodeFile(cachedFile);
            					if (favicon == null) {
            						cache.deleteCachedFile(cachedFile);
            					}
            				}
            				if (favicon != null) {
            					// This branch creates bitmapCache when it is null, unlike the other
            					// paths, which assume it exists.
            					if (feed.bitmapCache == null) {
            						feed.bitmapCache = new HashMap();
            					}
            					synchronized (feed.bitmapCache) {
            						feed.bitmapCache.put(app, favicon);
            					}
            					appIcon.setImageBitmap(favicon);
            				}
            				// Queued only while idle. While scrolling, a missing icon leaves
            				// whatever image the layout defines.
            				if (favicon == null && feed.lastScrollState == 0) {
            					appIcon.setImageResource(R.drawable.icon);
            					synchronized (feed.appIconQueue) {
            						if (!feed.appIconQueue.contains(post)) {
            							feed.appIconQueue.add(post);
            						}
            					}
            				}
            			}
        			}
        		}
        		
        		// Block link
        		blockLink.setOnClickListener(new BlockClickListener(this));
        		
        		// Preview image
        		ImageView previewPic = (ImageView)v.findViewById(R.id.FeedPreviewThumb);
        		TextView previewText = (TextView)v.findViewById(R.id.FeedPreviewText);
        		previewText.setMaxLines(3);
        		TextView previewUrl = (TextView)v.findViewById(R.id.FeedPreviewUrl);
        		previewUrl.setMaxLines(3);
        		// The preview needs a link, and the post name becomes its text. A link without a
        		// picture hides only the thumbnail, while no link hides the whole preview block.
        		if (post.getLink() != null) {
        			previewText.setText(post.getName());
        			previewUrl.setText(post.getLink());
        			if (post.getPicture() == null) {
        				previewPic.setVisibility(View.GONE);
        			}
        			else {
        				// The thumbnail URL is stored in thumbUrls under the post id, and the post
        				// id, not the URL, keys the cache.
        				String thumb = post.getPicture();
        				Bitmap thumbImage = null;
        				if (feed.bitmapCache != null && feed.bitmapCache.containsKey(post.getPostId())) {
        					synchronized (feed.bitmapCache) {
        						thumbImage = (Bitmap)feed.bitmapCache.get(post.getPostId());
        					}
        				}
        				if (thumbImage != null) {
        					previewPic.setImageBitmap(thumbImage);
        				}
        				else {
        					// Same cache rule as above, but keyed by post id. The URL goes into
        					// thumbUrls together with the queuing, so the loader can look it up.
        					if (prefs.getString("p_cache", "sd").equals("none") && feed.lastScrollState == 0) {
        						previewPic.setImageResource(R.drawable.icon);
        						synchronized (feed.thumbQueue) {
        							if (!feed.thumbQueue.contains(post)) {
        								feed.thumbQueue.add(post);
        							}
        							feed.thumbUrls.put(post.getPostId(), thumb);
        						}
        					}
        					else {
        						ImageCache cache = ImageCache.getInstance(feed);
        						String cachedFile = cache.findCachedFile(post.getPostId());
        						if (cachedFile != null) {
        							// Decoded at full size here, then rounded and counted in
        							// cachedKeys like sender pictures.
        							thumbImage = BitmapFactory.decodeFile(cachedFile);
        							if (thumbImage == null) {
        								cache.deleteCachedFile(cachedFile);
        							}
        						}
        						if (thumbImage != null) {
        							Bitmap corners = ImageUtils.roundCorners(thumbImage);
        							if (corners != null && corners != thumbImage) {
        								thumbImage.recycle();
        								thumbImage = corners;
        							}
        							synchronized (feed.bitmapCache) {
        								feed.cachedKeys.add(post.getPostId());
        								feed.bitmapCache.put(post.getPostId(), thumbImage);
        								if (feed.cachedKeys.size() > 100) {
        									String lastRemoved = (String)feed.cachedKeys.remove(0);
        									feed.bitmapCache.remove(lastRemoved);
        								}
        							}
        							previewPic.setImageBitmap(thumbImage);
        						}
        						// Queued only when idle. The loader later decodes the downloaded
        						// thumbnail at a fifth of the display width.
        						if (thumbImage == null && feed.lastScrollState == 0) {
        							previewPic.setImageResource(R.drawable.icon);
        							synchronized (feed.thumbQueue) {
        								if (!feed.thumbQueue.contains(post)) {
        									feed.thumbQueue.add(post);
        								}
        								feed.thumbUrls.put(post.getPostId(), thumb);
        							}
        						}
        					}
        				}
        			}
        		}
        		else {
        			preview.setVisibility(View.GONE);
        		}
        	}
        	
        	// Every parsed row, inbox or stream, gets the context icon, which forwards its tap as
        	// a long click.
        	ImageView contextLink = (ImageView)v.findViewById(R.id.FeedShowContext);
                contextLink.setOnClickListener(new ContextClickListener(this));
        }
        else {
        	// Footer row for unparsed posts and for positions beyond the list.
        	LayoutInflater vi = (LayoutInflater)feed.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      		v = vi.inflate(R.layout.feedmore, null);
        	
        	ProgressBar bar = (ProgressBar)v.findViewById(R.id.FeedProgress);
        	TextView fetching = (TextView)v.findViewById(R.id.FeedMore);
        	// While feed.updating is set, the spinner shows with postslisting. Otherwise the
        	// spinner is INVISIBLE, which keeps its space, and moreposts is shown.
        	if (feed.updating) {
        		bar.setVisibility(View.VISIBLE);
        		fetching.setText(R.string.postslisting);
        	}
        	else {
        		bar.setVisibility(View.INVISIBLE);
        		fetching.setText(R.string.moreposts);
        	}
        	
        	// A paging value of "stop" hides the footer with GONE, but the view is still returned
        	// for this position.
        	if (feed.paging != null && feed.paging.equals("stop")) {
        		v.setVisibility(View.GONE);
        	}
        }
        
        return v;
    }
}
