/*
 * Drives the sign-in WebView for the Authorization activity and shares its progressDialog,
 * dialogMode, started, tokenHelper and dataStore fields. Each page start shows a progress dialog
 * or a toast. Each finished page dismisses that dialog, then reads the URL. A success-page
 * redirect that carries access_token yields a token, a user id lookup, a saved account, a
 * permissions check and RESULT_SUCCESS. Error parameters or a home.php page map to failure codes,
 * and every decided case sets a result and finishes the activity. Any SSL error cancels the load.
 */
package org.zalnerex.fbnotificationsFree;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class AuthorizationWebClient extends WebViewClient {
	AuthorizationWebClient(Authorization authorization) {
		this.authorization = authorization;
	}
	
	final Authorization authorization;
	
	@Override
	public final void onPageFinished(WebView view, String url) {
		// Each logged URL has its access_token value masked by this regex, so
		// "...access_token=AB12&expires_in=60" is logged as "...access_token=...&expires_in=60"
		// and these log lines hold no token.
		FileLogger.getInstance().log(Authorization.logTag, "onPageFinished: " + url.replaceAll("access_token=[^&]*", "access_token=..."), true);
		
		if (authorization.progressDialog != null) {
			try {
				authorization.progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				FileLogger.getInstance().logException(Authorization.logTag, e);
				FileLogger.getInstance().log(Authorization.logTag, "Error dismissing dialog...", true);
			}
			// Clearing the field lets onPageStarted create a new dialog for the next page.
			authorization.progressDialog = null;
		}
		
		FileLogger.getInstance().log(Authorization.logTag, "  -- Handling url: " + url.replaceAll("access_token=[^&]*", "access_token=..."), true);
		if (url.startsWith("http://auth.example/success.html")) {
			FileLogger.getInstance().log(Authorization.logTag, "... are we done?", true);
			if (url.contains("access_token")) {
				/* if we're done */
				int index = url.indexOf("access_token=");
				// index moves from the start of "access_token=" to its "=", and the token runs up
				// to the next "&". So "...access_token=AB12&expires_in=60" gives "AB12", and with
				// no later "&" the token is the rest of the URL.
				index = url.indexOf("=", index);
				int end = url.indexOf("&", index + 1);
				String token;
				if (end == -1) {
					token = url.substring(index + 1);
				} else {
					token = url.substring(index + 1, end);
				}
				
				if (token == null) {
					FileLogger.getInstance().log(Authorization.logTag, "Token is null...", true);
					super.onPageFinished(view, url);
					authorization.setResult(Authorization.RESULT_TOKEN_MISSING);
					authorization.finish();
					return;
				}
				
				/* extract the user's ID */
				String id = authorization.tokenHelper.getMyId(token);
				// getMyId is called up to three times in all, and another call is made only after
				// a null result.
				if (id == null) {
					FileLogger.getInstance().log(Authorization.logTag, "ID is null? trying again...", true);
					id = authorization.tokenHelper.getMyId(token);
				}
				if (id == null) {
					FileLogger.getInstance().log(Authorization.logTag, "ID is null again?? trying for the last time...", true);
					id = authorization.tokenHelper.getMyId(token);
				}
				
				// The account is stored before permissions are checked, and only a non-null id
				// reaches this path.
				if (id != null) {
					/* store the account */
					authorization.dataStore.saveAccount(id, token);
					FileLogger.getInstance().log(Authorization.logTag, "Success!", true);
					
					/* check permissions */
					authorization.tokenHelper.checkPermissions(token);
					
					super.onPageFinished(view, url);
					authorization.setResult(Authorization.RESULT_SUCCESS);
					authorization.finish();
					return;
				} else {
					FileLogger.getInstance().log(Authorization.logTag, "ID is null... (is the token valid?)", true);
					authorization.setResult(Authorization.RESULT_NO_ID);
					authorization.finish();
				}
				
			} else if (url.contains("error_reason") || url.contains("error_code")) {
				/* if we're done, but there was an error */
				FileLogger.getInstance().log(Authorization.logTag, "Found error_reason...", true);
				super.onPageFinished(view, url);
				// The checks run in order, so a URL containing both "user_denied" and
				// "User+not+visible" gives RESULT_USER_DENIED. Any other error gives
				// RESULT_ERROR_UNKNOWN.
				if (url.contains("user_denied")) {
					/* if the user denied the request */
					FileLogger.getInstance().log(Authorization.logTag, "  -- User denied the request?", true);
					authorization.setResult(Authorization.RESULT_USER_DENIED);
				} else if (url.contains("User+not+visible")) {
					authorization.setResult(Authorization.RESULT_BANNED);
				} else {
					authorization.setResult(Authorization.RESULT_ERROR_UNKNOWN);
				}
				authorization.finish();
				return;
			}
		} else {
			// A home.php page reached outside the success page ends the flow with
			// RESULT_ERROR_OTHER.
			if (url.contains("home.php")) {
				FileLogger.getInstance().log(Authorization.logTag, "Found home.php...", true);
				super.onPageFinished(view, url);
				authorization.setResult(Authorization.RESULT_ERROR_OTHER);
				authorization.finish();
				return;
			}
			
			// Other pages set no result, and the WebView stays on them for the user to continue.
			FileLogger.getInstance().log(Authorization.logTag, "Let's keep going", true);
		}
		// Reached for undecided pages, and also for a success-page URL that has neither a token
		// nor error fields.
		super.onPageFinished(view, url);
	}
	
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		FileLogger.getInstance().log(Authorization.logTag, "onPageStarted: " + url.replaceAll("access_token=[^&]*", "access_token=..."), true);
		
		// The dialog is shown only in dialog mode, after the activity has started and while it is
		// not finishing. The null check keeps to one dialog across page starts until
		// onPageFinished clears it.
		if (authorization.dialogMode && authorization.started && !authorization.isFinishing()) {
			if (authorization.progressDialog == null) {
				authorization.progressDialog = new ProgressDialog(view.getContext());
			    authorization.progressDialog.setMessage(authorization.getString(R.string.authing));
			    authorization.progressDialog.setIndeterminate(true);
			    authorization.progressDialog.setCancelable(false);
			    authorization.progressDialog.show();
			    FileLogger.getInstance().log(Authorization.logTag, "  -- Displayed dialog", true);
			}
		}
		
		// Outside dialog mode, each page start shows a short toast instead of a dialog.
		if (!authorization.dialogMode) {
			Toast.makeText(authorization, R.string.authing, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		FileLogger.getInstance().log(Authorization.logTag, "onReceivedError: " + errorCode, true);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@SuppressLint("NewApi")
	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		FileLogger.getInstance().log(Authorization.logTag, "onReceivedSslError: " + error, true);
		// Cancelling the handler stops the page load on every SSL error, whatever its kind.
		handler.cancel();
	}
}
