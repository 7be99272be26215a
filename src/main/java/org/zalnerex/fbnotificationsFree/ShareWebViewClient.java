/*
 * Drives the web view of ShareDialog: a progress dialog appears when a page starts and is
 * dismissed when it finishes, and each finished URL decides the next step. A success page with
 * post_id yields a post id that becomes a read GeneralNotification opened in ViewPost. A success
 * page without post_id, or a home.php page, ends the share with a not-sent toast, and other pages
 * let the flow continue. It uses ShareDialog's progressDialog, lastPostId, friendId and
 * webViewStarted, and cancels loads with certificate errors.
 */
package org.zalnerex.fbnotificationsFree;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;

/**
 * 
 * Listener für Lifecycle Events der ShareDialog Webview  + Spezielle aktion
 * für die erfolgreiche Operation, welche dann zum Post weiterleitet.
 * 
 */
final class ShareWebViewClient extends WebViewClient {
	
	final ShareDialog share;

	ShareWebViewClient(final ShareDialog share) {
		this.share = share;
	}

    @Override
    public final void onPageFinished(final WebView view, final String url) {
    			
		FileLogger.getInstance().log(ShareDialog.TAG, "onPageFinished: " + url, true);
		
		// The dialog is dismissed before the URL checks, so the finishing branches leave none
		// open. onPageStarted creates a new one only while progressDialog is null.
		if(share.progressDialog != null) {
			try {
				share.progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				FileLogger.getInstance().logException(ShareDialog.TAG, e);					
				FileLogger.getInstance().log(ShareDialog.TAG, "Error dismissing dialog...", true);
			}
			
			ShareDialog.clearProgressDialog(share);
		}
		
		StringBuilder sb;
		
		// Only a URL starting with the success page prefix counts as a finished share; post_id
		// then decides whether it worked.
		if(url.startsWith("http://share.example/success.html")) {
			if(url.contains("post_id=")) {
				android.widget.Toast.makeText(share, R.string.p_sent, android.widget.Toast.LENGTH_SHORT).show();
				FileLogger.getInstance().log(ShareDialog.TAG, "Status posted!", true);
				// The id runs from after the '=' following "post_id" to the next '&' or the end of
				// the URL, e.g. "post_id=12_34&x=1" gives "12_34".
				int a = url.indexOf("post_id=");
				a = url.indexOf("=", a);
				
				int b = url.indexOf("&", a);
				share.lastPostId = null;
				if(b == -1) {
					share.lastPostId = url.substring((a+1));
				} else {
					share.lastPostId = url.substring((a+1), b);
				}
				FileLogger.getInstance().log(ShareDialog.TAG, "  -- " + share.lastPostId, true);
				
				// A '#' fragment is cut off, e.g. "12_34#_" becomes "12_34".
				if(share.lastPostId.contains("#")) {
					b = share.lastPostId.indexOf("#");
					share.lastPostId = share.lastPostId.substring(0, b);
					FileLogger.getInstance().log(ShareDialog.TAG, "  -- -- " + share.lastPostId, true);
				}
				
				// Only the part after the first underscore is kept, e.g. "12_34" becomes "34"; a =
				// ++b steps past the underscore.
				if(share.lastPostId.contains("_")) {
					b = share.lastPostId.indexOf("_");
					a = ++b;
					
					b = share.lastPostId.length();
					share.lastPostId = share.lastPostId.substring(a, b);
					FileLogger.getInstance().log(ShareDialog.TAG, "  -- -- " + share.lastPostId, true);
				}
				
				final GeneralNotification notification = new GeneralNotification();
				notification.setRead(true);
				
				// A null friendId means the user's own account, so the account id from
				// NotificationDatabase is both the sender and the first path segment of the post
				// link; otherwise friendId fills both.
				if(share.friendId == null) {
					// Eigenes Konto
					notification.setSenderName(NotificationDatabase.getInstance(share).getAccountId());	

					sb = new StringBuilder("http://facebook.com/");
					sb.append(NotificationDatabase.getInstance(share).getAccountId());
					sb.append("/posts/");
					sb.append(share.lastPostId);
					
					notification.setLink(sb.toString());
				} else {
					notification.setSenderName(share.friendId);

					sb = new StringBuilder("http://facebook.com/");
					sb.append(share.friendId);
					sb.append("/posts/");
					sb.append(share.lastPostId);
					
					notification.setLink(sb.toString());
				}				
				
				final Intent intent = new Intent(share, ViewPost.class);
				// The notification travels as an intent extra, so GeneralNotification must be
				// Serializable or Parcelable.
				intent.putExtra("post", notification);
				share.startActivity(intent);
				share.finish();
				
			} else {
				android.widget.Toast.makeText(share, R.string.p_notsent, android.widget.Toast.LENGTH_SHORT).show();	
				FileLogger.getInstance().log(ShareDialog.TAG, "Error posting status...", true);
				share.finish();		
			}			
		} else if(url.contains("home.php")) {
			// Landing on home.php is treated as a failed share.
			android.widget.Toast.makeText(share, R.string.p_notsent, android.widget.Toast.LENGTH_SHORT).show();	
			FileLogger.getInstance().log(ShareDialog.TAG, "Error posting status...", true);
		    super.onPageFinished(view, url);
			share.finish();		
		} else {
			// Any other page is an intermediate step of the flow, so only the superclass hook
			// runs.
			FileLogger.getInstance().log(ShareDialog.TAG, "Let's keep going", true);
		    super.onPageFinished(view, url);
		}
    }

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		
		FileLogger.getInstance().log(ShareDialog.TAG, "onPageStarted: " + url, true);
		// A dialog is shown only after webViewStarted is set, while the activity is not finishing,
		// and only if none exists yet.
		if(share.webViewStarted && !share.isFinishing()) {
			if(share.progressDialog == null) {
				share.progressDialog = new ProgressDialog(view.getContext());
				share.progressDialog.setMessage(share.getString(R.string.wait));
				share.progressDialog.setIndeterminate(true);
				share.progressDialog.setCancelable(false);
				share.progressDialog.show();
				FileLogger.getInstance().log(ShareDialog.TAG, "  -- Displayed dialog", true);
			}
		}
	    super.onPageStarted(view, url, favicon);
	}

	@Override
	public final void onReceivedError(final WebView view, final int errorCode, final String description,
			final String failingUrl) {
		// Load errors are only logged; the activity stays open.
		FileLogger.getInstance().log(ShareDialog.TAG, "onReceivedError: " + errorCode, true);
	    super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@SuppressLint("NewApi")
	@Override
	public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		FileLogger.getInstance().log(ShareDialog.TAG, "onReceivedSslError: " + error, true);
		// Ungültige Zertifikate nicht akzeptieren
		handler.cancel();
	}
}
