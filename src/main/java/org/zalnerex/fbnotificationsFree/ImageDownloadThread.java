/*
 * Background worker for the post screen reached through loader.post. It downloads, in order, the
 * app icon, the cover photo and the post thumbnail, saving each raw reply in ImageCache and
 * handing each decoded bitmap to the UI thread through a runnable. It then stays alive to serve
 * profile-picture requests that other code puts in waitingViews, a map from user id to the views
 * waiting for it, polling every 500 ms until the activity is finishing or the API is disabled.
 * Downloaded pictures go into lookupMap, with cachedKeys holding their insertion order so at most
 * 100 stay in memory. One HttpClient is used for every request.
 */
package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;

import java.io.IOException;
import java.util.Vector;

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
import org.zalnerex.fbnotificationsFree.database.RequestHelper;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class ImageDownloadThread extends Thread
{
  /**
   * Gives access to the post activity as loader.post, whose fields supply the URLs, target views
   * and caches used below.
   */
  final PostLoader loader;
  /**
   * Used only to build the cover photo's cache key.
   */
  private final String fromId;

  ImageDownloadThread(PostLoader loader, String fromId)
  {
    this.loader = loader;
    this.fromId = fromId;
  }

  /**
   * Runs the three single downloads once, each failing on its own, then enters the request loop; a
   * failed request is logged and the next step still runs.
   */
  @Override
  public final void run()
  {
    // Nothing at all is downloaded while the API is disabled.
    if (FacebookApi.getInstance().getEnabled())
    {
      HttpClient client = HttpClientFactory.getClient();
      // appId is also compared with the literal text "null", so that value counts as no app;
      // without an icon view the icon is not fetched.
      if ((this.loader.post.appId != null) && (!this.loader.post.appId.equals("null")) && (this.loader.post.appIconView != null))
      {
        FileLogger.getInstance().log(this.loader.post.logTag, "Downloading icon for app " + this.loader.post.appId, true);
        String iconUrl = FacebookApi.getInstance().getApplicationIconUrl(this.loader.post.appId, false);
        if (iconUrl != null)
        {
          try
          {
            HttpGet request = new HttpGet(iconUrl);
            // Gzip is requested; when the reply says it is gzip-encoded, the entity is wrapped in
            // GzipHttpEntity so toByteArray yields decompressed bytes.
            request.addHeader("Accept-Encoding", "gzip");
            HttpResponse response = client.execute(RequestHelper.toHost(iconUrl), request);
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if ((contentEncoding != null) && (contentEncoding.getValue().equalsIgnoreCase("gzip")))
              response.setEntity(new GzipHttpEntity(response.getEntity()));
            // Only a 200 reply is cached and shown; any other status is dropped without logging, its
            // request aborted so the connection goes back to the shared client.
            if (response.getStatusLine().getStatusCode() == 200)
            {
              byte[] data = EntityUtils.toByteArray(response.getEntity());
              // The bytes are saved before decoding, so they reach the disk cache even when
              // BitmapFactory cannot decode them.
              ImageCache.getInstance(this.loader.post).saveImage(this.loader.post.appId, iconUrl, data);
              Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);
              // No runnable is posted to an activity that is finishing.
              if ((icon != null) && (!this.loader.post.isFinishing()))
                this.loader.post.runOnUiThread(new SetIconBitmapRunnable(this, icon));
            }
            else
              request.abort();
          }
          catch (ClientProtocolException e)
          {
            // Failures are only logged; the thread goes on to the cover download.
            FileLogger.getInstance().logException(this.loader.post.logTag, e);
          }
          catch (IOException e)
          {
            FileLogger.getInstance().logException(this.loader.post.logTag, e);
          }
        }
      }
      if (this.loader.post.coverUrl != null)
      {
        FileLogger.getInstance().log(this.loader.post.logTag, "Downloading cover photo " + this.loader.post.coverUrl, true);
        // The cover is fetched whenever a URL is set, with no check for a target view, unlike the
        // icon and the thumbnail.
        String coverUrl = this.loader.post.coverUrl;
        // A relative cover path is appended straight after the Graph API host with no slash added,
        // unlike the thumbnail path below; startsWith("http") also lets https URLs through
        // unchanged.
        if (!coverUrl.startsWith("http"))
          coverUrl = "http://graph.facebook.com" + this.loader.post.coverUrl;
        try
        {
          HttpGet request = new HttpGet(coverUrl);
          request.addHeader("Accept-Encoding", "gzip");
          HttpResponse response = client.execute(RequestHelper.toHost(coverUrl), request);
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          if ((contentEncoding != null) && (contentEncoding.getValue().equalsIgnoreCase("gzip")))
            response.setEntity(new GzipHttpEntity(response.getEntity()));
          if (response.getStatusLine().getStatusCode() == 200)
          {
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            // The cover is cached under "cover-" plus the sender id, so each sender keeps its own
            // cover.
            ImageCache.getInstance(this.loader.post).saveImage("cover-" + this.fromId, coverUrl, data);
            Display display = this.loader.post.getWindowManager().getDefaultDisplay();
            // Decoded within a square half the display width on each side; on a 480-pixel-wide
            // display that is 240 by 240.
            Bitmap cover = ImageUtils.decodeBytes(data, display.getWidth() / 2, display.getWidth() / 2);
            if ((cover != null) && (!this.loader.post.isFinishing()))
              this.loader.post.runOnUiThread(new SetCoverBitmapRunnable(this, cover));
          }
          else
            request.abort();
        }
        catch (ClientProtocolException e)
        {
          FileLogger.getInstance().logException(this.loader.post.logTag, e);
        }
        catch (IOException e)
        {
          FileLogger.getInstance().logException(this.loader.post.logTag, e);
        }
      }
      // Checked again so that disabling the API during the icon or cover download skips the
      // thumbnail and the picture loop.
      if (FacebookApi.getInstance().getEnabled())
      {
        // Needs both a URL and a view to put the thumbnail in.
        if ((this.loader.post.thumbnailUrl != null) && (this.loader.post.thumbView != null))
        {
          FileLogger.getInstance().log(this.loader.post.logTag, "Downloading thumb " + this.loader.post.thumbnailUrl, true);
          String thumbnailUrl = this.loader.post.thumbnailUrl;
          if (!thumbnailUrl.startsWith("http"))
            thumbnailUrl = "http://graph.facebook.com/" + this.loader.post.thumbnailUrl;
          try
          {
            HttpGet request = new HttpGet(thumbnailUrl);
            request.addHeader("Accept-Encoding", "gzip");
            HttpResponse response = client.execute(RequestHelper.toHost(thumbnailUrl), request);
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if ((contentEncoding != null) && (contentEncoding.getValue().equalsIgnoreCase("gzip")))
              response.setEntity(new GzipHttpEntity(response.getEntity()));
            if (response.getStatusLine().getStatusCode() == 200)
            {
              byte[] data = EntityUtils.toByteArray(response.getEntity());
              // The thumb is cached under the post id, where PostLoader looks for it.
              ImageCache.getInstance(this.loader.post).saveImage(this.loader.post.postHolder.getPostId(), thumbnailUrl, data);
              Display display = this.loader.post.getWindowManager().getDefaultDisplay();
              Bitmap thumbnail = ImageUtils.decodeBytes(data, display.getWidth() / 2, display.getWidth() / 2);
              if ((thumbnail != null) && (!this.loader.post.isFinishing()))
                this.loader.post.runOnUiThread(new SetThumbBitmapRunnable(this, thumbnail));
            }
            else
              request.abort();
          }
          catch (ClientProtocolException e)
          {
            FileLogger.getInstance().logException(this.loader.post.logTag, e);
          }
          catch (IOException e)
          {
            FileLogger.getInstance().logException(this.loader.post.logTag, e);
          }
        }
        // Serve queued profile picture requests until the activity goes away
        while ((!this.loader.post.isFinishing()) && (FacebookApi.getInstance().getEnabled()))
        {
          // With nothing queued the thread sleeps 500 ms before checking again, so an empty queue
          // costs one check per half second.
          if (this.loader.post.waitingViews.isEmpty())
          {
            try
            {
              Thread.sleep(500L);
            }
            catch (InterruptedException e)
            {
              // An interrupt ends the thread at once, leaving any queued requests unserved.
              return;
            }
          }
          else if (!this.loader.post.waitingViews.isEmpty())
          {
            String id;
            Vector views;
            // The next key is taken and removed under the waitingViews lock, so no two takers get the
            // same request.
            synchronized (this.loader.post.waitingViews)
            {
              // The map's first key is taken, so which pending id is served first depends on the
              // map's iteration order.
              id = this.loader.post.waitingViews.keySet().iterator().next();
              views = this.loader.post.waitingViews.get(id);
              this.loader.post.waitingViews.remove(id);
            }
            // An id already in lookupMap is not downloaded again; its queue entry has been removed
            // above either way.
            if ((this.loader.post.lookupMap != null) && (this.loader.post.lookupMap.containsKey(id)))
              continue;
            FileLogger.getInstance().log(this.loader.post.logTag, "Downloading pic for " + id, true);
            // The square profile picture is fetched and cached under the bare user id.
            String pictureUrl = "http://graph.facebook.com/" + id + "/picture?type=square";
            try
            {
              HttpGet request = new HttpGet(pictureUrl);
              request.addHeader("Accept-Encoding", "gzip");
              HttpResponse response = client.execute(request);
              Header contentEncoding = response.getFirstHeader("Content-Encoding");
              if ((contentEncoding != null) && (contentEncoding.getValue().equalsIgnoreCase("gzip")))
                response.setEntity(new GzipHttpEntity(response.getEntity()));
              if (response.getStatusLine().getStatusCode() == 200)
              {
                // Saved to disk before decoding, as with the icon.
                byte[] data = EntityUtils.toByteArray(response.getEntity());
                ImageCache.getInstance(this.loader.post).saveImage(id, pictureUrl, data);
                // Decoded within 50 by 50 bounds, the same size FriendsAdapter uses for its rows.
                Bitmap picture = ImageUtils.decodeBytes(data, 50, 50);
                if (picture != null)
                {
                  Bitmap rounded = ImageUtils.roundCorners(picture);
                  // The unrounded bitmap is recycled only when roundCorners produced a separate
                  // one; a null or same result keeps the original.
                  if ((rounded != null) && (rounded != picture))
                    picture.recycle();
                  else
                    rounded = picture;
                  // The cachedKeys order and the map are changed together under one lock so that they
                  // stay in step.
                  synchronized (this.loader.post.lookupMap)
                  {
                    this.loader.post.cachedKeys.add(id);
                    this.loader.post.lookupMap.put(id, rounded);
                    // Keep only the 100 most recent pictures in memory
                    if (this.loader.post.cachedKeys.size() > 100)
                    {
                      // The oldest key in cachedKeys is evicted, so the entry that came 101st pushes
                      // out the 1st.
                      String oldest = this.loader.post.cachedKeys.remove(0);
                      this.loader.post.lookupMap.remove(oldest);
                    }
                  }
                  if (!this.loader.post.isFinishing())
                    this.loader.post.runOnUiThread(new SetPicsRunnable(this, views, rounded));
                }
              }
              else
                request.abort();
            }
            catch (ClientProtocolException e)
            {
              FileLogger.getInstance().logException(this.loader.post.logTag, e);
            }
            catch (IOException e)
            {
              FileLogger.getInstance().logException(this.loader.post.logTag, e);
            }
          }
        }
      }
    }
  }
}
