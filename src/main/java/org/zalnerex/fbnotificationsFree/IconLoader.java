/*
 * Background thread that fetches pictures for queued notifications, caches them, and asks the UI
 * thread to redraw. Each loop pass takes at most one app-icon job from tempStatuses and one
 * sender-picture job from tempPosts. For each job it downloads the image over HTTP with gzip
 * accepted, saves the raw bytes to ImageCache, decodes them to 50x50, and stores the result in
 * Main's cacheMap. The queues and the map belong to Main, so removals and map writes happen inside
 * synchronized blocks on those objects. The thread idles with sleeps while the API is disabled or
 * both queues are empty, and it stops when Main is finishing or a sleep is interrupted.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.zalnerex.fbnotificationsFree.database.GzipHttpEntity;
import org.zalnerex.fbnotificationsFree.database.HttpClientFactory;
import org.zalnerex.fbnotificationsFree.database.ImageCache;
import org.zalnerex.fbnotificationsFree.database.ImageUtils;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

    final class IconLoader extends Thread {
        final Main mainActivity;
        
        IconLoader(Main activity) {
            super();
            mainActivity = activity;
        }

        @Override
        public final void run() {
        	byte[] image;
    	// One HTTP client is reused for every request made during the thread's life.
    	HttpClient client = HttpClientFactory.getClient();
    
    	// KEEP LOADING POST/APP ICONS AS LONG AS NEED BE, STOP WHEN INTERRUPTED
    	while(!mainActivity.isFinishing()) {
    		
    		// While the API is disabled, no job is taken and the thread polls once a second.
    		// isFinishing is the only loop test, so an interrupt stops the thread only when it
    		// lands in one of the two sleeps.
    		if(!FacebookApi.getInstance().getEnabled()) {
    			try {
    				Thread.sleep(1000);
    			}catch(InterruptedException e) {
    				break;
    			}
    		}else if(mainActivity.tempPosts.isEmpty() && mainActivity.tempStatuses.isEmpty()) {
    			// NOTHING TO DO, SLEEP A WHILE
    			try {
    				Thread.sleep(500);
    			}catch(InterruptedException e) {
    				break;
    			}
    		}else {
	    		// DO ANY ICONS FIRST, IN-MEMORY CACHE
	    		if(!mainActivity.tempStatuses.isEmpty()) {
	    			GeneralNotification status;
	    			synchronized(mainActivity.tempStatuses) {
	    				// Takes the head of the list. Anything queued here must be a
	    				// GeneralNotification, or the cast throws ClassCastException.
	    				status = (GeneralNotification)mainActivity.tempStatuses.remove(0);
	    			}
	    			
	    			if(status != null && status.getAppId() != null) {
	    				
	    				// An app id that is already a key in cacheMap is not downloaded again. A
	    				// null map means nothing has been cached yet, so the icon is downloaded.
	    				boolean download = (mainActivity.cacheMap == null || !mainActivity.cacheMap.containsKey(status.getAppId()));
	    				FileLogger.getInstance().log(Main.logTag, "Downloading icon for app " + status.getAppId(),true);
	    				
	    				String appIconUrl = FacebookApi.getInstance().getApplicationIconUrl(status.getAppId(), false);
	    				
	    				// A job with no icon URL, or one that is already cached, is dropped with
	    				// no retry.
	    				if(appIconUrl != null && download) {
	    					
	    					try {
	    						// FETCH PICTURE FROM NETWORK
	    						HttpGet request = new HttpGet(appIconUrl);
	    						request.addHeader("Accept-Encoding", "gzip"); 
	    						HttpResponse response = client.execute(request);
	    						
	    						Header contentEncoding = response.getFirstHeader("Content-Encoding");
	    					    // The entity is wrapped in GzipHttpEntity only when
	    					    // Content-Encoding says gzip, compared case-insensitively;
	    					    // otherwise the body is read as sent.
	    					    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	    					        response.setEntity(new GzipHttpEntity(response.getEntity())); 
	    					    }
	    						
	    						// Any non-200 reply is dropped without caching and without a
	    						// retry; aborting it hands its connection back to the shared client.
	    						if(response.getStatusLine().getStatusCode() == 200) {
	    							image = EntityUtils.toByteArray(response.getEntity());
	    						
	    							// The raw bytes are saved under the app id before decoding, so
	    							// the disk copy does not depend on the decode result.
	    							ImageCache.getInstance(mainActivity).saveImage(status.getAppId(), appIconUrl, image);
	    						
	    							// Whatever decodeBytes returns is stored as it is; unlike the
	    							// sender path, there is no null check and no corner rounding.
	    							Bitmap icon = ImageUtils.decodeBytes(image, 50, 50);
	    							
	    							// The map is created lazily on the first stored icon, which is
	    							// why the checks above allow cacheMap to be null.
	    							if(mainActivity.cacheMap == null) {
	    								mainActivity.cacheMap = new HashMap<String, Bitmap>();
	    							}
	    							
	    		    				synchronized(mainActivity.cacheMap) {
	    		    					// App icons are never added to cacheKeyOrder, so the
	    		    					// 100-entry eviction below never removes them.
	    		    					mainActivity.cacheMap.put(status.getAppId(), icon);
	    		    				}
	   
	    							// App-icon jobs always refresh the notifications adapter.
	    							NotificationAdapter adapter = mainActivity.notsAdapter;
	    							// No redraw is posted once Main is finishing.
	    							if(!mainActivity.isFinishing()) {
	    								mainActivity.runOnUiThread(new AdapterRefreshOnIcon(this,adapter));
	    								
	    							}
	    						}else {
	    							request.abort();
	    						}
	    					} catch (ClientProtocolException e) {
	    						FileLogger.getInstance().logException(Main.logTag, e);
	    					} catch (IOException e) {
	    						FileLogger.getInstance().logException(Main.logTag, e);
	    					}
	    				}
	    			}
	    		}
	    		
	    		// Runs in the same pass as the app-icon step, so one job from each queue can be
	    		// handled per iteration.
	    		if(!mainActivity.tempPosts.isEmpty()){
	    			BaseNotification post;
	    			synchronized(mainActivity.tempPosts) {
	    				post = (BaseNotification)mainActivity.tempPosts.remove(0);
	    			}
	    			
	    			// The key is the sender name. A post whose sender is already cached is removed
	    			// from the queue with no other change.
	    			if(mainActivity.cacheMap == null || !mainActivity.cacheMap.containsKey(post.getSenderName())) {
    		    				
	    				String iconUrl = "http://graph.facebook.com/" + post.getSenderName() + "/picture?type=square";
	    								
	    				// Concatenation never produces null, so this test always passes.
	    				if(iconUrl != null) {
	    					try {
	    						// FETCH PICTURE FROM NETWORK
	    						HttpGet request = new HttpGet(iconUrl);
	    						request.addHeader("Accept-Encoding", "gzip"); 
	    						HttpResponse response = client.execute(request);
	    						  				
	    						Header contentEncoding = response.getFirstHeader("Content-Encoding");
	    					    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	    					        response.setEntity(new GzipHttpEntity(response.getEntity())); 
	    					    }
	    						  				
	    						if(response.getStatusLine().getStatusCode() == 200) {
	    							image = EntityUtils.toByteArray(response.getEntity());
	    							
	    							// SAVE IMG FOR LATER USE
	    							ImageCache.getInstance(mainActivity).saveImage(post.getSenderName(), iconUrl, image);
	    							
	    							// The post is unhidden as soon as its picture downloads,
	    							// before decoding, so it becomes visible even if decoding
	    							// returns null.
	    							post.setHidden(false);
	    							
	    							Bitmap sender = ImageUtils.decodeBytes(image, 50, 50);
	    							
	    							// If decoding returns null, nothing is cached and no redraw is
	    							// posted.
	    							if(sender != null) {
	    								
	    								Bitmap roundedSender = ImageUtils.roundCorners(sender);
	    								// The original bitmap is recycled only when roundCorners
	    								// returned a different, non-null bitmap; otherwise the
	    								// unrounded bitmap is cached.
	    								if(roundedSender != null && roundedSender != sender) {
	    									sender.recycle();
	    								}else {
	    									roundedSender = sender;
	    								}
	    								// ADD TO CACHE, IF FULL, REMOVE THE OLDEST ENTRY
	    				    			synchronized(mainActivity.cacheMap) {
	    				    				// cacheKeyOrder records insertion order. Past 100 names
	    				    				// the oldest is evicted, e.g. the 101st insert removes
	    				    				// the 1st.
	    				    				mainActivity.cacheKeyOrder.add(post.getSenderName());
	    				    				mainActivity.cacheMap.put(post.getSenderName(), roundedSender);
	    					    			// If a sender was queued twice before being cached,
	    					    			// both jobs download it and its name goes into
	    					    			// cacheKeyOrder twice.
	    					    			if(mainActivity.cacheKeyOrder.size() > 100) {
	    					    				String toRecycle = (String)mainActivity.cacheKeyOrder.remove(0);
	    					    				mainActivity.cacheMap.remove(toRecycle);
	    					    			}
	    				    			}
	    				    			
	    				    			NotificationAdapter adapter;
	    				    			// The adapter is chosen by runtime type: friend requests
	    				    			// use friendsAdapter, events use eventsAdapter, inbox
	    				    			// messages use inboxAdapter, and GeneralNotification or
	    				    			// any other type uses notsAdapter.
	    				    			if(!(post instanceof GeneralNotification)) {
	    				    				if(post instanceof FriendRequestNotification) {
	    				    					adapter = mainActivity.friendsAdapter;
	    				    				}else if(post instanceof EventNotification) {
	    				    					adapter = mainActivity.eventsAdapter;
	    				    				}else if(post instanceof InboxMessageNotification) {
	    				    					adapter = mainActivity.inboxAdapter;
	    				    				}else {
	    				    					adapter = mainActivity.notsAdapter;
	    				    				}
	    				    			}else {
	    				    				adapter = mainActivity.notsAdapter;
	    				    			}
	    				    			
	    				    			if(!mainActivity.isFinishing()) {
	    									mainActivity.runOnUiThread(new AdapterRefreshOnPicture(this, adapter));
	    				    			}
	    							}
	    							
	    						}else {
	    							request.abort();
	    						}
	    					} catch (ClientProtocolException e) {
	    						// A network or protocol failure is logged and the job is lost; the
	    						// loop goes on with the next item.
	    						FileLogger.getInstance().logException(Main.logTag, e);
	    					} catch (IOException e) {
	    						FileLogger.getInstance().logException(Main.logTag, e);
	    					}
	    				}
	    				
	    			}
	    		}
    		}
    	}
        }
    }
