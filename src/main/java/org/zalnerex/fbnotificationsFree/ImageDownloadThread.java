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

/**
 * Background thread that fetches the app icon, the cover photo and the thumb, then serves queued
 * profile picture requests.
 */
final class ImageDownloadThread extends Thread
{
  final PostLoader loader;
  private final String feedId;

  ImageDownloadThread(PostLoader paramPostLoader, String paramString)
  {
    this.loader = paramPostLoader;
    this.feedId = paramString;
  }

  @Override
  public final void run()
  {
    // Nothing is fetched at all when the API is turned off.
    if (FacebookApi.getInstance().getEnabled())
    {
      HttpClient localHttpClient = HttpClientFactory.getClient();
      // A text of "null" counts as no app, just as a null text does.
      if ((this.loader.post.postText != null) && (!this.loader.post.postText.equals("null")) && (this.loader.post.photoView != null))
      {
        FileLogger.getInstance().log(this.loader.post.logTag, "Downloading icon for app " + this.loader.post.postText, true);
        String str1 = FacebookApi.getInstance().getApplicationIconUrl(this.loader.post.postText, false);
        if (str1 != null)
        {
          try
          {
            HttpGet localHttpGet1 = new HttpGet(str1);
            // Gzip is asked for, but a body is unwrapped only when the reply says it is gzip.
            localHttpGet1.addHeader("Accept-Encoding", "gzip");
            HttpResponse localHttpResponse1 = localHttpClient.execute(RequestHelper.toHost(str1), localHttpGet1);
            Header localHeader1 = localHttpResponse1.getFirstHeader("Content-Encoding");
            if ((localHeader1 != null) && (localHeader1.getValue().equalsIgnoreCase("gzip")))
              localHttpResponse1.setEntity(new GzipHttpEntity(localHttpResponse1.getEntity()));
            // Only a 200 reply is cached and shown; any other status is dropped without logging, its
            // request aborted so the connection goes back to the shared client.
            if (localHttpResponse1.getStatusLine().getStatusCode() == 200)
            {
              byte[] arrayOfByte1 = EntityUtils.toByteArray(localHttpResponse1.getEntity());
              // The raw bytes are cached under the app text before they are decoded.
              ImageCache.getInstance(this.loader.post).saveImage(this.loader.post.postText, str1, arrayOfByte1);
              Bitmap localBitmap1 = BitmapFactory.decodeByteArray(arrayOfByte1, 0, arrayOfByte1.length);
              // UI updates are posted only while the activity is alive, since its views go away
              // once it is finishing.
              if ((localBitmap1 != null) && (!this.loader.post.isFinishing()))
                this.loader.post.runOnUiThread(new SetIconBitmapRunnable(this, localBitmap1));
            }
            else
              localHttpGet1.abort();
          }
          catch (ClientProtocolException localClientProtocolException1)
          {
            FileLogger.getInstance().logException(this.loader.post.logTag, localClientProtocolException1);
          }
          catch (IOException localIOException1)
          {
            FileLogger.getInstance().logException(this.loader.post.logTag, localIOException1);
          }
        }
      }
      if (this.loader.post.thumbUrl != null)
      {
        FileLogger.getInstance().log(this.loader.post.logTag, "Downloading cover photo " + this.loader.post.thumbUrl, true);
        String str2 = this.loader.post.thumbUrl;
        // Relative paths get the graph host with no slash added, so the stored URL must begin with
        // "/".
        if (!str2.startsWith("http"))
          str2 = "http://graph.facebook.com" + this.loader.post.thumbUrl;
        try
        {
          HttpGet localHttpGet2 = new HttpGet(str2);
          localHttpGet2.addHeader("Accept-Encoding", "gzip");
          HttpResponse localHttpResponse2 = localHttpClient.execute(RequestHelper.toHost(str2), localHttpGet2);
          Header localHeader2 = localHttpResponse2.getFirstHeader("Content-Encoding");
          if ((localHeader2 != null) && (localHeader2.getValue().equalsIgnoreCase("gzip")))
            localHttpResponse2.setEntity(new GzipHttpEntity(localHttpResponse2.getEntity()));
          if (localHttpResponse2.getStatusLine().getStatusCode() == 200)
          {
            byte[] arrayOfByte2 = EntityUtils.toByteArray(localHttpResponse2.getEntity());
            // The cover is cached under "cover-" plus the feed id, so each feed keeps its own
            // cover.
            ImageCache.getInstance(this.loader.post).saveImage("cover-" + this.feedId, str2, arrayOfByte2);
            Display localDisplay1 = this.loader.post.getWindowManager().getDefaultDisplay();
            // The image is decoded to a square half the screen width, so a 480 pixel wide screen
            // gives 240 by 240.
            Bitmap localBitmap2 = ImageUtils.decodeBytes(arrayOfByte2, localDisplay1.getWidth() / 2, localDisplay1.getWidth() / 2);
            if ((localBitmap2 != null) && (!this.loader.post.isFinishing()))
              this.loader.post.runOnUiThread(new SetCoverBitmapRunnable(this, localBitmap2));
          }
          else
            localHttpGet2.abort();
        }
        catch (ClientProtocolException localClientProtocolException2)
        {
          FileLogger.getInstance().logException(this.loader.post.logTag, localClientProtocolException2);
        }
        catch (IOException localIOException2)
        {
          FileLogger.getInstance().logException(this.loader.post.logTag, localIOException2);
        }
      }
      // The API flag is read again here because the earlier downloads may have taken some time.
      if (FacebookApi.getInstance().getEnabled())
      {
        if ((this.loader.post.photoUrl != null) && (this.loader.post.thumbView != null))
        {
          FileLogger.getInstance().log(this.loader.post.logTag, "Downloading thumb " + this.loader.post.photoUrl, true);
          String str3 = this.loader.post.photoUrl;
          // Unlike the cover, a slash is added here, so the stored URL must not begin with "/".
          if (!str3.startsWith("http"))
            str3 = "http://graph.facebook.com/" + this.loader.post.photoUrl;
          try
          {
            HttpGet localHttpGet3 = new HttpGet(str3);
            localHttpGet3.addHeader("Accept-Encoding", "gzip");
            HttpResponse localHttpResponse3 = localHttpClient.execute(RequestHelper.toHost(str3), localHttpGet3);
            Header localHeader3 = localHttpResponse3.getFirstHeader("Content-Encoding");
            if ((localHeader3 != null) && (localHeader3.getValue().equalsIgnoreCase("gzip")))
              localHttpResponse3.setEntity(new GzipHttpEntity(localHttpResponse3.getEntity()));
            if (localHttpResponse3.getStatusLine().getStatusCode() == 200)
            {
              byte[] arrayOfByte3 = EntityUtils.toByteArray(localHttpResponse3.getEntity());
              // The thumb is cached under the post id, where PostLoader looks for it.
              ImageCache.getInstance(this.loader.post).saveImage(this.loader.post.postHolder.getPostId(), str3, arrayOfByte3);
              Display localDisplay2 = this.loader.post.getWindowManager().getDefaultDisplay();
              Bitmap localBitmap3 = ImageUtils.decodeBytes(arrayOfByte3, localDisplay2.getWidth() / 2, localDisplay2.getWidth() / 2);
              if ((localBitmap3 != null) && (!this.loader.post.isFinishing()))
                this.loader.post.runOnUiThread(new SetThumbBitmapRunnable(this, localBitmap3));
            }
            else
              localHttpGet3.abort();
          }
          catch (ClientProtocolException localClientProtocolException3)
          {
            FileLogger.getInstance().logException(this.loader.post.logTag, localClientProtocolException3);
          }
          catch (IOException localIOException3)
          {
            FileLogger.getInstance().logException(this.loader.post.logTag, localIOException3);
          }
        }
        // Serve queued profile picture requests until the activity goes away
        while ((!this.loader.post.isFinishing()) && (FacebookApi.getInstance().getEnabled()))
        {
          if (this.loader.post.extras.isEmpty())
          {
            try
            {
              Thread.sleep(500L);
            }
            catch (InterruptedException localInterruptedException)
            {
              return;
            }
          }
          else if (!this.loader.post.extras.isEmpty())
          {
            String str4;
            Vector localVector;
            // The next key is taken and removed under the extras lock, so no two takers get the
            // same request.
            synchronized (this.loader.post.extras)
            {
              str4 = (String)this.loader.post.extras.keySet().iterator().next();
              localVector = (Vector)this.loader.post.extras.get(str4);
              this.loader.post.extras.remove(str4);
            }
            // A picture already held in memory is skipped; the views waiting for it get no update
            // here.
            if ((this.loader.post.lookupMap != null) && (this.loader.post.lookupMap.containsKey(str4)))
              continue;
            FileLogger.getInstance().log(this.loader.post.logTag, "Downloading pic for " + str4, true);
            // Unlike the earlier downloads, this request is sent without an explicit host.
            String str5 = "http://graph.facebook.com/" + str4 + "/picture?type=square";
            try
            {
              HttpGet localHttpGet4 = new HttpGet(str5);
              localHttpGet4.addHeader("Accept-Encoding", "gzip");
              HttpResponse localHttpResponse4 = localHttpClient.execute(localHttpGet4);
              Header localHeader4 = localHttpResponse4.getFirstHeader("Content-Encoding");
              if ((localHeader4 != null) && (localHeader4.getValue().equalsIgnoreCase("gzip")))
                localHttpResponse4.setEntity(new GzipHttpEntity(localHttpResponse4.getEntity()));
              if (localHttpResponse4.getStatusLine().getStatusCode() == 200)
              {
                byte[] arrayOfByte4 = EntityUtils.toByteArray(localHttpResponse4.getEntity());
                ImageCache.getInstance(this.loader.post).saveImage(str4, str5, arrayOfByte4);
                // Profile pictures are decoded to a 50 by 50 square.
                Bitmap localBitmap4 = ImageUtils.decodeBytes(arrayOfByte4, 50, 50);
                if (localBitmap4 != null)
                {
                  Bitmap localBitmap5 = ImageUtils.roundCorners(localBitmap4);
                  // The source bitmap is recycled only when processing returned a different
                  // bitmap; when processing fails, the source is kept.
                  if ((localBitmap5 != null) && (localBitmap5 != localBitmap4))
                    localBitmap4.recycle();
                  else
                    localBitmap5 = localBitmap4;
                  // The pending order and the map are changed together under one lock so that they
                  // stay in step.
                  synchronized (this.loader.post.lookupMap)
                  {
                    this.loader.post.pending.add(str4);
                    this.loader.post.lookupMap.put(str4, localBitmap5);
                    // Keep only the 100 most recent pictures in memory
                    if (this.loader.post.pending.size() > 100)
                    {
                      // The oldest key in pending is evicted, so the entry that came 101st pushes
                      // out the 1st.
                      String str6 = (String)this.loader.post.pending.remove(0);
                      this.loader.post.lookupMap.remove(str6);
                    }
                  }
                  if (!this.loader.post.isFinishing())
                    this.loader.post.runOnUiThread(new SetPicsRunnable(this, localVector, localBitmap5));
                }
              }
              else
                localHttpGet4.abort();
            }
            catch (ClientProtocolException localClientProtocolException4)
            {
              FileLogger.getInstance().logException(this.loader.post.logTag, localClientProtocolException4);
            }
            catch (IOException localIOException4)
            {
              FileLogger.getInstance().logException(this.loader.post.logTag, localIOException4);
            }
          }
        }
      }
    }
  }
}
