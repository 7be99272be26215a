/*
 * Renders one post into the ViewPost activity it is given. It reads the parsed post in
 * post.postHolder and the notification objects post.post and post.originalPost, then inflates a
 * header, an optional photo or link block and one row per comment into the PostContent layout, and
 * sets up the action icons below them. Each image is looked for first in the shared lookupMap,
 * then in a file from ImageCache. A picture that is not found stays as a placeholder, and its view
 * or URL is stored on the activity. The final step starts an ImageDownloadThread that reads those
 * stored fields. Because run() changes views throughout, Android requires it to execute on the UI
 * thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.PostComment;
import org.zalnerex.fbnotificationsFree.notification.PostUser;
import org.zalnerex.fbnotificationsFree.notification.UserProfile;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Each listener it creates is handed this loader, so those listeners reach the activity through
 * the post field.
 */
final class PostLoader implements Runnable {
	/**
	 * The activity this loader both reads (postHolder, post, originalPost, lookupMap, cachedKeys,
	 * preferences) and writes (coverView, thumbView, appId, appIconView, liked, likeCount,
	 * thumbnailUrl, imageThread).
	 */
	final ViewPost post;
	
	PostLoader(ViewPost view) {
		post = view;
	}
	
	@Override
	public final void run() {
		// With no parsed post nothing is built, the loading panel is never hidden and no download
		// thread starts.
		if (post.postHolder != null) {
			String account_id = NotificationDatabase.getInstance(post).getAccountId();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(post);
			// Read once here and passed to every listener that changes the post (mark read, hide,
			// like, comment, comment like), so they all use the same setting.
			boolean p_confirm = preferences.getBoolean("p_confirm", true);
			// waitingViews maps a user or page id to every ImageView still showing the placeholder icon
			// for it. It is rebuilt on each run so views from an earlier load are not filled in
			// later.
			post.waitingViews = new HashMap<String, Vector<ImageView>>();
			ImageView progress = (ImageView)post.findViewById(R.id.PostLoadingProgress);
			// The progress view may still hold a running frame animation. It is stopped and
			// swapped for the static first frame before the content is shown.
			if (progress.getDrawable() instanceof AnimationDrawable) {
				AnimationDrawable frameAnimation = (AnimationDrawable)progress.getDrawable();
				if (frameAnimation != null) frameAnimation.stop();
			}
			progress.setImageResource(R.drawable.loading0);
			LinearLayout layout = (LinearLayout)post.findViewById(R.id.PostContent);
			LayoutInflater mInflater = (LayoutInflater)post.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent. It only becomes visible when added to PostContent further
			// down.
			View ptContentView = mInflater.inflate(R.layout.posttitle, null);
			ImageView contextIcon = (ImageView)ptContentView.findViewById(R.id.PostShowContext);
			contextIcon.setVisibility(View.GONE);
			TextView title = (TextView)ptContentView.findViewById(R.id.PostTitle);
			String from = null;
			String from_id = null;
			Vector<PostUser> recipients = post.postHolder.getTo();
			// Chooses who the header names. For "group" or "event" posts, the post's own id and
			// name stand in for the sender. For a post with no from user, the notification's
			// sender name is used as the id. Example: a group post by user X gets from_id =
			// postHolder.getPostId(), not X's id.
			if (post.postHolder.getFrom() != null) {
				if (post.postHolder.getType() == null || !(post.postHolder.getType().equals("group") || post.postHolder.getType().equals("event"))) {
					from_id = post.postHolder.getFrom().getId();
					from = post.postHolder.getFrom().getName();
				} else {
					from_id = post.postHolder.getPostId();
					from = post.postHolder.getName();
				}
			} else {
				from_id = post.post.getSenderName();
				from = post.postHolder.getName();
			}
			// Covers a from user whose id is null, so the avatar, cover and feed lookups below
			// always get a key.
			if (from_id == null) from_id = post.post.getSenderName();
			FileLogger.getInstance().log(post.logTag, "From ID: " + from_id + " (" + from + ")", true);
			// Example: sender A with recipients B, C, D, E, F, G, H. The list to starts as [A], so
			// B is added without a comma and C through F follow with commas while to.size() is
			// below 6. At G the size is 6, so ", ..." is added, and H adds nothing to the text.
			// Ids already present, including the sender's, are skipped. All distinct names still
			// reach the click listener.
			if (recipients != null && !recipients.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				boolean first = true;
				int arr_size = 1;
				Vector<String> to = new Vector<String>();
				Vector<String> to_id = new Vector<String>();
				to.add(from);
				to_id.add(from_id);
				for (PostUser send: recipients) {
					if (!to_id.contains(send.getId())) {
						if (!first) {
							arr_size = to.size();
							if (arr_size < 6)
								buffer.append(", "+send.getName());
							else if (arr_size == 6)
								buffer.append(", ...");
						} else {
							buffer.append(send.getName());
							first = false;
						}
						to.add(send.getName());
						to_id.add(send.getId());
					}
				}
				title.setText(from+" > "+buffer.toString());
				// The listener gets the complete sender-plus-recipients lists, not just the five
				// names shown in the title.
				title.setOnClickListener(new FriendListClickListener(this, to, to_id));
			} else {
				title.setText(from);
				// With no recipients, tapping the title targets only the sender id.
				title.setOnClickListener(new SenderTitleClickListener(this, from_id));
			}
			// The cover image is only tried when a coverUrl exists. On a successful decode
			// coverUrl is cleared, so the download thread does not fetch it again.
			if (post.coverUrl != null) {
				post.coverView = (ImageView)ptContentView.findViewById(R.id.PostCover);
				post.coverView.setBackgroundColor(Color.LTGRAY);
				post.coverView.setVisibility(View.VISIBLE);
				post.coverView.setOnClickListener(new CoverAlbumsListener(this));
				Bitmap thumb = null;
				// containsKey is checked outside the lock. If the entry is evicted before the get,
				// thumb comes back null and the cached file is decoded instead.
				if (post.lookupMap != null && post.lookupMap.containsKey("cover-"+from_id)) {
					synchronized (post.lookupMap) {
						thumb = post.lookupMap.get("cover-"+from_id);
					}
				}
				if (thumb == null) {
					String path = ImageCache.getInstance(post).findCachedFile("cover-"+from_id);
					if (path != null) {
						Display display = post.getWindowManager().getDefaultDisplay();
						// Both bounds are half the display width; for example, 240 by 240 on a
						// 480-pixel-wide display.
						Bitmap bmp = ImageUtils.decodeScaled(path, display.getWidth()/2, display.getWidth()/2);
						Bitmap corners = null;
						if (bmp == null) {
							// A cached file that cannot be decoded is deleted, so the next load
							// does not try it again. coverUrl stays set and the cover keeps its
							// grey background.
							ImageCache.getInstance(post).deleteCachedFile(path);
						} else {
							corners = ImageUtils.roundCorners(bmp);
							// roundCorners may return null or the same bitmap. Only a distinct new
							// bitmap replaces the decoded one, and the decoded one is recycled so
							// its pixels are freed. On null the square bitmap is kept.
							if (corners != null && corners != bmp) {
								bmp.recycle();
								bmp = corners;
							}
							// cachedKeys records insertion order for lookupMap. Adding the 101st
							// entry evicts the oldest, so about 100 bitmaps at most stay held
							// here.
							synchronized(post.lookupMap) {
								post.cachedKeys.add("cover-"+from_id);
								post.lookupMap.put("cover-"+from_id, bmp);
								// keep at most 100 bitmaps in memory, dropping the oldest
								int msize = post.cachedKeys.size();
								if (msize > 100) {
									String rem = post.cachedKeys.remove(0);
									post.lookupMap.remove(rem);
								}
							}
							post.coverView.setImageBitmap(bmp);
							post.coverUrl = null;
						}
					}
				} else {
					post.coverView.setImageBitmap(thumb);
					post.coverUrl = null;
				}
			}
			TextView body = (TextView)ptContentView.findViewById(R.id.PostBody);
			// Body text priority: the post message first; otherwise text depends on the
			// notification type. post.post is checked for events, but post.originalPost is checked
			// for the other types.
			if (post.postHolder.getMessage() != null) {
				body.setText(post.postHolder.getMessage());
			} else if (post.post instanceof EventNotification) {
				// For events the title is also replaced by the event name. This drops the sender
				// and recipients text set above, but the title's click listener stays.
				if (post.postHolder.getName() != null) title.setText(post.postHolder.getName());
				if (post.postHolder.getDescription() != null) {
					body.setText(post.postHolder.getDescription());
				} else {
					body.setText(post.post.getTitle());
				}
			} else if (post.originalPost instanceof GeneralNotification) {
				// Albums show only their name, even when it is null. Other general posts fall back
				// from name to description to caption to an empty string.
				if (post.postHolder.getType() != null && post.postHolder.getType().equals("album")) {
					body.setText(post.postHolder.getName());
				} else {
					if (post.postHolder.getName() != null) {
						body.setText(post.postHolder.getName());
					} else if (post.postHolder.getDescription() != null) {
						body.setText(post.postHolder.getDescription());
					} else if (post.postHolder.getCaption() != null) {
						body.setText(post.postHolder.getCaption());
					} else {
						body.setText("");
					}
				}
			} else if (post.originalPost instanceof FriendRequestNotification) {
				if (post.postHolder.getDescription() != null) {
					body.setText(post.originalPost.getTitle()+"\n\n"+post.postHolder.getDescription()+"\n");
				} else {
					body.setText(post.originalPost.getTitle());
				}
			} else {
				body.setText(post.originalPost.getTitle());
			}
			// Runs after the body text is final, because addLinks only scans the text already set.
			// The movement method makes the links it adds respond to taps.
			Linkify.addLinks(body, Linkify.ALL);
			body.setMovementMethod(LinkMovementMethod.getInstance());
			TextView time = (TextView)ptContentView.findViewById(R.id.PostTime);
			String title_t = null;
			// The creation time is preferred; the update time is used only when there is no
			// creation time. With neither, the time field is blanked.
			if (post.postHolder.getCreatedTime() != null) title_t = post.postHolder.getCreatedTime();
			else if (post.postHolder.getUpdatedTime() != null) title_t = post.postHolder.getUpdatedTime();
			if (title_t != null) {
				time.setText(title_t);
			} else {
				time.setText("");
			}
			ImageView view = null;
			Bitmap bitmap = null;
			String picPath = null;
			view = (ImageView)ptContentView.findViewById(R.id.PostPic);
			// The sender avatar uses from_id as its lookupMap key, the same key the cover uses
			// with a "cover-" prefix, so the two are stored separately.
			if (post.lookupMap != null && post.lookupMap.containsKey(from_id)) {
				synchronized (post.lookupMap) {
					bitmap = post.lookupMap.get(from_id);
				}
			}
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else {
				// With the cache preference set to "none" the disk is never read: the icon is
				// shown and the view is queued in waitingViews for the downloader.
				if (preferences.getString("p_cache", "sd").equals("none")) {
					view.setImageResource(R.drawable.icon);
					// waitingViews is also read by the downloader, so every change happens under its
					// lock, and several views for the same id share one list.
					synchronized (post.waitingViews) {
						if (post.waitingViews.containsKey(from_id)) {
							Vector<ImageView> list = post.waitingViews.get(from_id);
							list.add(view);
						} else {
							Vector<ImageView> list = new Vector<ImageView>();
							list.add(view);
							post.waitingViews.put(from_id, list);
						}
					}
				} else {
					ImageCache cache = ImageCache.getInstance(post);
					picPath = cache.findCachedFile(from_id);
					Bitmap bmp = null;
					if (picPath != null) {
						// Sender avatars are decoded at a 50 by 50 bound. Unlike the cover, an
						// undecodable file is not deleted here.
						bmp = ImageUtils.decodeScaled(picPath, 50, 50);
						if (bmp != null) {
							Bitmap corners = ImageUtils.roundCorners(bmp);
							if (corners != null && corners != bmp) {
								bmp.recycle();
								bmp = corners;
							}
							synchronized(post.lookupMap) {
								post.cachedKeys.add(from_id);
								post.lookupMap.put(from_id, bmp);
								int msize = post.cachedKeys.size();
								if (msize > 100) {
									String rem = post.cachedKeys.remove(0);
									post.lookupMap.remove(rem);
								}
							}
							view.setImageBitmap(bmp);
						} else {
							// Clearing picPath sends an undecodable file down the same
							// placeholder-and-queue path as a missing one.
							picPath = null;
						}
					}
					if (picPath == null) {
						view.setImageResource(R.drawable.icon);
						synchronized (post.waitingViews) {
							if (post.waitingViews.containsKey(from_id)) {
								Vector<ImageView> list = post.waitingViews.get(from_id);
								list.add(view);
							} else {
								Vector<ImageView> list = new Vector<ImageView>();
								list.add(view);
								post.waitingViews.put(from_id, list);
							}
						}
					}
				}
			}
			if (from_id == null) from_id = post.post.getSenderName();
			// The sender picture opens the sender only for general and inbox notifications, and
			// never when the sender is the signed-in account.
			if ((post.post instanceof GeneralNotification || post.post instanceof InboxMessageNotification) && !from_id.equals(account_id))
				view.setOnClickListener(new SenderPicClickListener(this, from_id));
			view = (ImageView)ptContentView.findViewById(R.id.PostAppIcon);
			if (post.originalPost instanceof GeneralNotification) {
				// The parsed post's application id wins over the notification's own app id. The
				// strings "" and "null" count as no app, which shows the closefriends icon
				// instead.
				post.appId = post.postHolder.getApplicationId();
				if (post.appId == null) {
					post.appId = ((GeneralNotification)post.originalPost).getAppId();
				}
				if (post.appId != null && !post.appId.equals("") && !post.appId.equals("null")) {
					bitmap = null;
					if (post.lookupMap != null && post.lookupMap.containsKey(post.appId)) {
						synchronized (post.lookupMap) {
							bitmap = post.lookupMap.get(post.appId);
						}
					}
					if (bitmap != null) {
						view.setImageBitmap(bitmap);
					} else {
						// When the icon cannot be shown now, appIconView keeps the view so it can be
						// filled later.
						if (preferences.getString("p_cache", "sd").equals("none")) {
							view.setImageResource(R.drawable.icon);
							post.appIconView = view;
						} else {
							ImageCache cache = ImageCache.getInstance(post);
							// Unlike the p_cache "none" branch above, this branch reads the cached
							// app icon from disk.
							String path = cache.findCachedFile(post.appId);
							Bitmap bmp = null;
							if (path != null) {
								// App icons are decoded at full size and without rounding. They
								// are stored in lookupMap without a cachedKeys entry, so the
								// 100-entry eviction never removes them.
								bmp = BitmapFactory.decodeFile(path);
							}
							if (bmp == null) {
								post.appIconView = view;
							} else {
								// This is the only place that creates lookupMap when it is
								// missing. Every other insertion assumes it already exists.
								if (post.lookupMap == null) post.lookupMap = new HashMap<String, Bitmap>();
								synchronized (post.lookupMap) { post.lookupMap.put(post.appId, bmp); }
								// Clearing appId marks the app icon as loaded.
								post.appId = null;
								view.setImageBitmap(bmp);
							}
							// A missing or undecodable icon file shows the placeholder.
							// appIconView was set just above, so the icon can be replaced later.
							if (bmp == null) view.setImageResource(R.drawable.icon);
						}
					}
				} else {
					view.setImageResource(R.drawable.closefriends);
				}
			} else if (post.originalPost instanceof InboxMessageNotification) {
				view.setImageResource(R.drawable.messages);
			} else if (post.originalPost instanceof FriendRequestNotification) {
				view.setImageResource(R.drawable.newfriend);
			} else if (post.originalPost instanceof EventNotification) {
				view.setImageResource(R.drawable.event);
			} else if (post.originalPost instanceof SimpleNotification) {
				// A SimpleNotification wrapping an event still gets the event icon. Any other
				// SimpleNotification hides the app icon.
				if (post.post instanceof EventNotification) {
					view.setImageResource(R.drawable.event);
				} else {
					view.setVisibility(View.GONE);
				}
			}

			// Index 0 puts the header above anything already in PostContent. The photo or link
			// block goes at index 1 right below it, and comment rows are appended at the end.
			layout.addView(ptContentView, 0);
			// Photo posts take their pending thumbnail URL from getSource(), while link posts
			// below use getPicture(). Both look up the thumbnail in lookupMap and on disk under
			// the post id.
			if (post.postHolder.getType() != null && post.postHolder.getType().equals("photo")) {
				View plContentView = mInflater.inflate(R.layout.postlink, null);
				TextView link_title = (TextView)plContentView.findViewById(R.id.PostLinkTitle);
				link_title.setText(post.postHolder.getName());
				link_title = (TextView)plContentView.findViewById(R.id.PostLinkDescription);
				if (post.postHolder.getDescription() != null) {
					link_title.setText(post.postHolder.getDescription());
				} else if (post.postHolder.getCaption() != null) {
					link_title.setText(post.postHolder.getCaption());
				}
				link_title = (TextView)plContentView.findViewById(R.id.PostLinkUrl);
				link_title.setText(post.postHolder.getLink());
				link_title.setOnClickListener(new PhotoUrlOpenLinkListener(this));
				Bitmap thumb = null;
				if (post.lookupMap != null && post.lookupMap.containsKey(post.postHolder.getPostId())) {
					synchronized (post.lookupMap) {
						thumb = post.lookupMap.get(post.postHolder.getPostId());
					}
				}
				if (thumb == null) {
					ImageCache cache = ImageCache.getInstance(post);
					String path = cache.findCachedFile(post.postHolder.getPostId());
					Bitmap bmp = null;
					if (path != null) {
						Display display = post.getWindowManager().getDefaultDisplay();
						// Same half-display-width bound as the cover. An undecodable file is kept
						// on disk, and path is cleared so the view is set up as pending.
						bmp = ImageUtils.decodeScaled(path, display.getWidth()/2, display.getWidth()/2);
						Bitmap corners = null;
						if (bmp == null) {
							path = null;
						} else {
							corners = ImageUtils.roundCorners(bmp);
							if (corners != null && corners != bmp) {
								bmp.recycle();
								bmp = corners;
							}
							synchronized(post.lookupMap) {
								post.cachedKeys.add(post.postHolder.getPostId());
								post.lookupMap.put(post.postHolder.getPostId(), bmp);
								int msize = post.cachedKeys.size();
								if (msize > 100) {
									String rem = post.cachedKeys.remove(0);
									post.lookupMap.remove(rem);
								}
							}
							post.thumbView = (ImageView)plContentView.findViewById(R.id.PostThumbnail);
							post.thumbView.setImageBitmap(bmp);
							post.thumbView.setOnClickListener(new PhotoThumbOpenLinkListener(this));
						}
					}
					// No usable cached file: thumbnailUrl is set and the view gets the pending
					// listener. thumbView gets no bitmap here and shows whatever its layout
					// defines until the image arrives.
					if (path == null) {
						post.thumbnailUrl = post.postHolder.getSource();
						post.thumbView = (ImageView)plContentView.findViewById(R.id.PostThumbnail);
						post.thumbView.setOnClickListener(new PendingPhotoThumbOpenLinkListener(this));
					}
				} else {
					post.thumbView = (ImageView)plContentView.findViewById(R.id.PostThumbnail);
					post.thumbView.setImageBitmap(thumb);
					post.thumbView.setOnClickListener(new PhotoThumbOpenLinkListener(this));
				}
				layout.addView(plContentView, 1);
			} else if ((post.postHolder.getType() != null && post.postHolder.getType().equals("link")) || (post.postHolder.getLink() != null && post.postHolder.getPicture() != null)) {
				View plContentView = mInflater.inflate(R.layout.postlink, null);
				TextView link_title = (TextView)plContentView.findViewById(R.id.PostLinkTitle);
				link_title.setText(post.postHolder.getName());
				link_title = (TextView)plContentView.findViewById(R.id.PostLinkDescription);
				if (post.postHolder.getDescription() != null) {
					link_title.setText(post.postHolder.getDescription());
				} else if (post.postHolder.getCaption() != null) {
					link_title.setText(post.postHolder.getCaption());
				}
				link_title = (TextView)plContentView.findViewById(R.id.PostLinkUrl);
				link_title.setText(post.postHolder.getLink());
				link_title.setOnClickListener(new LinkUrlOpenLinkListener(this));
				// A link without a picture hides the thumbnail. thumbView is still assigned, so it
				// refers to this post's view rather than an older one.
				if (post.postHolder.getPicture() == null) {
					post.thumbView = (ImageView)plContentView.findViewById(R.id.PostThumbnail);
					post.thumbView.setVisibility(View.GONE);
				} else {
					Bitmap thumb = null;
					if (post.lookupMap != null && post.lookupMap.containsKey(post.postHolder.getPostId())) {
						synchronized (post.lookupMap) {
							thumb = post.lookupMap.get(post.postHolder.getPostId());
						}
					}
					if (thumb == null) {
						ImageCache cache = ImageCache.getInstance(post);
						String path = cache.findCachedFile(post.postHolder.getPostId());
						Bitmap bmp = null;
						if (path != null) {
							Display display = post.getWindowManager().getDefaultDisplay();
							bmp = ImageUtils.decodeScaled(path, display.getWidth()/2, display.getWidth()/2);
							Bitmap corners = null;
							if (bmp == null) {
								path = null;
							} else {
								corners = ImageUtils.roundCorners(bmp);
								if (corners != null && corners != bmp) {
									bmp.recycle();
									bmp = corners;
								}
								synchronized(post.lookupMap) {
									post.cachedKeys.add(post.postHolder.getPostId());
									post.lookupMap.put(post.postHolder.getPostId(), bmp);
									int msize = post.cachedKeys.size();
									if (msize > 100) {
										String rem = post.cachedKeys.remove(0);
										post.lookupMap.remove(rem);
									}
								}
								post.thumbView = (ImageView)plContentView.findViewById(R.id.PostThumbnail);
								post.thumbView.setImageBitmap(bmp);
								post.thumbView.setOnClickListener(new LinkThumbOpenLinkListener(this));
							}
						}
						// Same pending setup as for photos, but with the picture URL and the
						// link-specific pending listener.
						if (path == null) {
							post.thumbnailUrl = post.postHolder.getPicture();
							post.thumbView = (ImageView)plContentView.findViewById(R.id.PostThumbnail);
							post.thumbView.setOnClickListener(new PendingLinkThumbOpenLinkListener(this));
						}
					} else {
						post.thumbView = (ImageView)plContentView.findViewById(R.id.PostThumbnail);
						post.thumbView.setImageBitmap(thumb);
						post.thumbView.setOnClickListener(new LinkThumbOpenLinkListener(this));
					}
				}
				layout.addView(plContentView, 1);
			}
			ImageView spacer = (ImageView)post.findViewById(R.id.PostLikesSeparator);
			TextView likes = (TextView)post.findViewById(R.id.PostLikesText);
			Vector<PostUser> likers = post.postHolder.getLikers();
			if (likers != null && !likers.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				// liked becomes true when the account's own id is among the likers, and it also
				// sets the like or unlike icon further down.
				post.likeCount = post.postHolder.getLikeCount();
				Vector<String> to = new Vector<String>();
				Vector<String> to_id = new Vector<String>();
				for (PostUser send: likers) {
					if (send.getId().equals(account_id))
						post.liked = true;
					buffer.append(send.getName()+"\n");
					to.add(send.getName());
					to_id.add(send.getId());
				}
				if (post.likeCount != 0) {
					if (!post.liked) {
						// Example without the account: 30 likes shows "30+" and 3 shows 3. Example
						// with the account: 1 shows p_youlike, 5 shows p_youlikes with 4 others,
						// and 25 or more shows the count plus "+" without subtracting the account.
						if (post.likeCount >= 25) {
							likes.setText(String.format(post.getString(R.string.p_otherlikes), post.likeCount+"+"));
						} else {
							likes.setText(String.format(post.getString(R.string.p_otherlikes), post.likeCount));
						}
					} else
					if (post.likeCount == 1) {
						likes.setText(R.string.p_youlike);
					} else {
						if (post.likeCount >= 25) {
							likes.setText(String.format(post.getString(R.string.p_youlikes), post.likeCount+"+"));
						} else {
							likes.setText(String.format(post.getString(R.string.p_youlikes), post.likeCount-1));
						}
					}
					likes.setVisibility(View.VISIBLE);
					spacer.setVisibility(View.VISIBLE);
					// The listener receives every liker's name and id, in the order the parsed
					// post lists them.
					likes.setOnClickListener(new LikersClickListener(this, to, to_id, likes));
				} else {
					spacer.setVisibility(View.GONE);
					likes.setVisibility(View.GONE);
				}
			} else if (post.post instanceof FriendRequestNotification || post.post instanceof SimpleNotification) {
				StringBuffer buffer = new StringBuffer();
				Vector<String> to = new Vector<String>();
				Vector<String> to_id = new Vector<String>();
				if (post.mutualFriends != null && post.mutualFriends.size() > 0) {
					for (UserProfile nsend: post.mutualFriends) {
						buffer.append(nsend.getName() + "\n");
						to.add(nsend.getName());
						to_id.add(nsend.getId());
					}
				}
				spacer.setVisibility(View.GONE);
				likes.setVisibility(View.GONE);
				if (post.mutualFriends != null && post.mutualFriends.size() > 0)
					likes.setOnClickListener(new MutualFriendsClickListener(this, to, to_id, likes));
			} else {
				spacer.setVisibility(View.GONE);
				likes.setVisibility(View.GONE);
			}
			Vector<PostComment> postComments = post.postHolder.getComments();
			if (postComments != null && !postComments.isEmpty()) {
				for (PostComment comment: postComments) {
					// Comments without a sender are skipped entirely, because the name, avatar and
					// click targets below all need it.
					if (comment.getSender() == null) continue;
					int commentLikes = comment.getLikeCount();
					Vector<PostUser> commentLikers = comment.getLikers();
					String info = null;
					boolean userLikes = false;
					if (commentLikers != null && !commentLikers.isEmpty()) {
						for (PostUser liker: commentLikers) {
							if (liker.getId().equals(account_id))
								userLikes = true;
						}
					}
					// Same wording as the post's like count but without the 25+ cap. Example: 3
					// likes including the account gives ", " plus p_youlikes with 2, appended to
					// the comment time.
					if (commentLikes > 0) {
						if (!userLikes) {
							info = ", "+String.format(post.getString(R.string.p_otherlikes), commentLikes);
						} else
						if (commentLikes == 1) {
							info = ", "+post.getString(R.string.p_youlike);
						} else {
							info = ", "+String.format(post.getString(R.string.p_youlikes), commentLikes-1);
						}
					}
					View pcContentView = mInflater.inflate(R.layout.postcomment, null);
					TextView py_title = (TextView)pcContentView.findViewById(R.id.CommentTitle);
					py_title.setText(comment.getSender().getName());
					py_title.setOnClickListener(new CommentAuthorNameClickListener(this, comment));
					TextView py_body = (TextView)pcContentView.findViewById(R.id.CommentBody);
					py_body.setText(comment.getMessage());
					Linkify.addLinks(py_body, Linkify.ALL);
					py_body.setMovementMethod(LinkMovementMethod.getInstance());
					py_title = (TextView)pcContentView.findViewById(R.id.CommentTime);
					if (info == null) {
						py_title.setText(comment.getTime());
					} else {
						py_title.setText(comment.getTime()+info);
					}
					ImageView py_icon = (ImageView)pcContentView.findViewById(R.id.CommentLike);
					// Only comments on general notifications can be liked; for other types the
					// like icon is hidden.
					if (post.post instanceof GeneralNotification) {
						py_icon.setOnClickListener(new CommentLikeClickListener(this, p_confirm, comment, py_icon));
					} else {
						py_icon.setVisibility(View.GONE);
					}
					view = (ImageView)pcContentView.findViewById(R.id.CommentPic);
					bitmap = null;
					if (post.lookupMap != null && post.lookupMap.containsKey(comment.getSender().getId())) {
						synchronized (post.lookupMap) {
							bitmap = post.lookupMap.get(comment.getSender().getId());
						}
					}
					if (bitmap != null) {
						view.setImageBitmap(bitmap);
					} else {
						ImageCache cache = ImageCache.getInstance(post);
						String path = cache.findCachedFile(comment.getSender().getId());
						Bitmap bmp = null;
						if (path != null) {
							// Comment avatars are decoded at a 35 by 35 bound. Unlike the sender
							// avatar, they ignore the p_cache "none" setting and always check the
							// disk cache.
							bmp = ImageUtils.decodeScaled(path, 35, 35);
							if (bmp != null) {
								Bitmap corners = ImageUtils.roundCorners(bmp);
								if (corners != null && corners != bmp) {
									bmp.recycle();
									bmp = corners;
								}
								view.setImageBitmap(bmp);
								synchronized(post.lookupMap) {
									post.cachedKeys.add(comment.getSender().getId());
									post.lookupMap.put(comment.getSender().getId(), bmp);
									int msize = post.cachedKeys.size();
									if (msize > 100) {
										String rem = post.cachedKeys.remove(0);
										post.lookupMap.remove(rem);
									}
								}
							} else {
								path = null;
							}
						}
						// A missing or unreadable avatar leaves the view queued in waitingViews for the
						// download thread.
						if (path == null) {
							synchronized (post.waitingViews) {
								if (post.waitingViews.containsKey(comment.getSender().getId())) {
									Vector<ImageView> list3 = post.waitingViews.get(comment.getSender().getId());
									list3.add(view);
								} else {
									Vector<ImageView> list3 = new Vector<ImageView>();
									list3.add(view);
									post.waitingViews.put(comment.getSender().getId(), list3);
								}
							}
						}
					}
					// The avatar opens the author only when the author has an id and is not the
					// signed-in account.
					if (comment.getSender().getId() != null && !comment.getSender().getId().equals(account_id))
						view.setOnClickListener(new CommentAuthorPicClickListener(this, comment));
					layout.addView(pcContentView);
				}
			}
			ImageView icon = (ImageView)post.findViewById(R.id.PostMarkRead);
			// Mark-read and hide are offered only for stored notifications that are not
			// SimpleNotification. A post already read is dimmed to alpha 50 of 255 and gets no
			// listener.
			if (post.havePost || post.post instanceof SimpleNotification) {
				icon.setVisibility(View.GONE);
			} else {
				if (post.post.isRead()) icon.setAlpha(50); else
					icon.setOnClickListener(new PostMarkReadClickListener(this, p_confirm));
			}
			icon = (ImageView)post.findViewById(R.id.PostRemove);
			if (post.havePost || post.post instanceof SimpleNotification) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setOnClickListener(new PostHideClickListener(this, p_confirm));
			}
			icon = (ImageView)post.findViewById(R.id.PostLike);
			// General notifications from one fixed app id get no like button. For other general
			// notifications, the icon shows cancel when already liked and add otherwise, using the
			// liked flag set in the likes section.
			if (post.post instanceof GeneralNotification && !((GeneralNotification)post.post).getAppId().equals("2356318349")) {
				icon.setImageResource(post.liked ? R.drawable.ic_menu_close_clear_cancel : R.drawable.ic_menu_add);
				icon.setOnClickListener(new PostToggleLikeClickListener(this, p_confirm));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostComment);
			if (post.post instanceof GeneralNotification || post.post instanceof SimpleNotification || post.post instanceof InboxMessageNotification) {
				EditText comment_text = (EditText)post.findViewById(R.id.PostCommentText);
				// The hint depends on the type; the fixed app id gets no hint. For inbox messages
				// the text field and Go button are disabled, so the listener attached below does
				// not receive their taps while they stay disabled.
				if (post.post instanceof GeneralNotification && !((GeneralNotification)post.post).getAppId().equals("2356318349")) {
					comment_text.setHint(R.string.p_addcomment);
				} else if (post.post instanceof SimpleNotification) {
					comment_text.setHint(R.string.p_addpost);
				} else if (post.post instanceof InboxMessageNotification) {
					Button pcgo = (Button)post.findViewById(R.id.PostCommentGo);
					pcgo.setEnabled(false);
					comment_text.setHint(R.string.p_addinbox);
					comment_text.setEnabled(false);
					comment_text.setInputType(EditorInfo.TYPE_NULL);
				}
				icon.setOnClickListener(new CommentIconClickListener(this));
				Button pcgo = (Button)post.findViewById(R.id.PostCommentGo);
				pcgo.setOnClickListener(new PostCommentClickListener(this, comment_text, p_confirm, mInflater, layout));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostRsvp);
			// RSVP status reuses the likes line and its separator, overriding whatever the likes
			// section set. Any status other than "attending" or "maybe" is shown as declined.
			if (post.post instanceof EventNotification) {
				if (post.rsvpStatus == null) {
					spacer.setVisibility(View.GONE);
					likes.setVisibility(View.GONE);
				} else {
					if (post.rsvpStatus.equals("attending")) {
						likes.setText(R.string.p_rsvpjoined);
					} else if (post.rsvpStatus.equals("maybe")) {
						likes.setText(R.string.p_rsvpmaybed);
					} else {
						likes.setText(R.string.p_rsvpdeclined);
					}
					likes.setVisibility(View.VISIBLE);
					spacer.setVisibility(View.VISIBLE);
				}
				icon.setOnClickListener(new PostRsvpClickListener(this));
				Button prgo = (Button)post.findViewById(R.id.PostRsvpJoin);
				prgo.setOnClickListener(new PostRsvpJoinClickListener(this));
				prgo = (Button)post.findViewById(R.id.PostRsvpMaybe);
				prgo.setOnClickListener(new RsvpMaybeListener(this));
				prgo = (Button)post.findViewById(R.id.PostRsvpDecline);
				prgo.setOnClickListener(new RsvpDeclineListener(this));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostOnOff);
			// Both types get the invite icon. A simple notification from the account itself, or
			// from someone already in the friend database, hides the icon, but the accept and deny
			// buttons still get their text and listeners.
			if (post.post instanceof FriendRequestNotification || post.post instanceof SimpleNotification) {
				if (post.post instanceof FriendRequestNotification) {
					icon.setImageResource(R.drawable.ic_menu_invite);
				} else if (post.post instanceof SimpleNotification) {
					icon.setImageResource(R.drawable.ic_menu_invite);
					if (post.post.getSenderName().equals(account_id) || NotificationDatabase.getInstance(post).hasFriend(post.post.getSenderName())) {
						icon.setVisibility(View.GONE);
					}
				}
				icon.setOnClickListener(new ToggleBoxesListener(this));
				Button ponyes = (Button)post.findViewById(R.id.PostOnOffAccept);
				ponyes.setText(R.string.p_friendyes);
				ponyes.setOnClickListener(new FriendYesListener(this));
				Button ponno = (Button)post.findViewById(R.id.PostOnOffDeny);
				ponno.setText(R.string.p_friendno);
				ponno.setOnClickListener(new FriendNoListener(this));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostShare);
			// Sharing gets the body view, so it can use the text chosen for the body above. The
			// share icon is shown for events and for general notifications not from the fixed app
			// id.
			if ((post.post instanceof GeneralNotification && !((GeneralNotification)post.post).getAppId().equals("2356318349")) || post.post instanceof EventNotification) {
				icon.setOnClickListener(new ShareListener(this, body));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostAlbums);
			// Albums, videos and home are offered only on profile-like views (friend requests and
			// simple notifications). Home opens the feed for the sender id and name worked out at
			// the top.
			if (post.post instanceof FriendRequestNotification || post.post instanceof SimpleNotification) {
				icon.setOnClickListener(new AlbumsListener(this));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostVideos);
			if (post.post instanceof FriendRequestNotification || post.post instanceof SimpleNotification) {
				icon.setOnClickListener(new VideosListener(this));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostHome);
			if (post.post instanceof FriendRequestNotification || post.post instanceof SimpleNotification) {
				icon.setOnClickListener(new OpenFeedListener(this, from_id, from));
			} else {
				icon.setVisibility(View.GONE);
			}
			icon = (ImageView)post.findViewById(R.id.PostFriends);
			// The friends list is also available for events, unlike albums, videos and home.
			if (post.post instanceof FriendRequestNotification || post.post instanceof SimpleNotification || post.post instanceof EventNotification) {
				icon.setOnClickListener(new FriendsListener(this));
			} else {
				icon.setVisibility(View.GONE);
			}
			// The loading panel is swapped for the content only after every view above has been
			// built, so the user never sees a half-built post.
			RelativeLayout loading = (RelativeLayout)post.findViewById(R.id.PostLoading);
			loading.setVisibility(View.GONE);
			ScrollView sv = (ScrollView)post.findViewById(R.id.PostContentScroll);
			sv.setVisibility(View.VISIBLE);
			// Started last, so the waitingViews, appIconView, thumbView, coverUrl and thumbnailUrl values set
			// above are all in place before it runs.
			post.imageThread = new ImageDownloadThread(this, from_id);
			post.imageThread.start();
		}
	}
}
