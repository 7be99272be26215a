/*
 * Talks to the Facebook Graph API and the older REST FQL query endpoint on behalf of one shared
 * instance. It covers account and profile lookups, posting, liking and commenting, and paging
 * through notifications, friend requests, friends and feeds. Each request method builds a fresh
 * DefaultHttpClient with 15-second timeouts and asks for gzip, wrapping a gzipped body in
 * GzipHttpEntity before reading it and parsing it with org.json; the client's connection manager
 * is shut down in a finally block. Tokens, ETags, cached aliases, friends and permissions live in
 * NotificationDatabase. Parsed notifications, sync start and finish, and reauthorization requests
 * reach the registered NotificationCallback objects inside a block synchronized on the listener
 * list.
 */
package org.zalnerex.fbnotificationsFree.notification;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalnerex.fbnotificationsFree.database.GzipHttpEntity;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Singleton reached only through getInstance, since the constructor is private; all state below
 * belongs to that one object.
 */
public final class FacebookApi {

	/**
	 * Tag passed as the first argument of every FileLogger call in this class, so all its log
	 * lines can be filtered together.
	 */
	static String logTag = "FbnFreeFacebookApi";

	/**
	 * Created lazily by the first getInstance call and then kept, so every caller shares the same
	 * listeners and flags.
	 */
	private static FacebookApi instance = null;

	/**
	 * Prefix for every Graph request built here; the FQL methods in this class use their own host
	 * string instead.
	 */
	private static String graphApiUrl = "https://graph.facebook.com/v2.0";

	/**
	 * Holds NotificationCallback objects, with no duplicates. Its own monitor guards add, remove
	 * and every notify loop, and the loops iterate the list directly, so a callback must not add
	 * or remove listeners while it is being notified.
	 */
	private ArrayList listeners = null;

	/**
	 * Written only by pause and resume and read only through getPaused; none of the fetch methods
	 * here consult it.
	 */
	private boolean paused = false;

	/**
	 * Starts true. When false, the network methods return their empty value (null, false or 0)
	 * without sending anything; getFriends and getPost then answer from NotificationDatabase where
	 * they can.
	 */
	private boolean enabled = true;

	/**
	 * Creating the list here guarantees that the synchronized blocks never lock on null.
	 */
	private FacebookApi() {
		listeners = new ArrayList();
	}

	/**
	 * The null check is not synchronized, so the first call should come from one thread before
	 * others use the instance.
	 */
	public static FacebookApi getInstance() {
		if (instance == null) {
			instance = new FacebookApi();
		}
		return instance;
	}

	/**
	 * A null callback is ignored, and contains (which uses equals) keeps a callback from being
	 * registered twice and so from being notified twice per event.
	 */
	public final void addListener(NotificationCallback notificationCallback) {
		if (notificationCallback != null) {
			synchronized (listeners) {
				if (!listeners.contains(notificationCallback)) {
					listeners.add(notificationCallback);
				}
			}
		}
	}

	/**
	 * Removes the first equal entry; a null or unknown callback leaves the list unchanged.
	 */
	public final void removeListener(NotificationCallback notificationCallback) {
		if (notificationCallback != null) {
			synchronized (listeners) {
				listeners.remove(notificationCallback);
			}
		}
	}

	/**
	 * Sets the flag and notifies every listener while holding the lock. resume mirrors this with
	 * onSyncFinished.
	 */
	public final void pause() {
		synchronized (listeners) {
			paused = true;
			if (!listeners.isEmpty()) {
				Iterator iterator = listeners.iterator();
				while (iterator.hasNext()) {
					NotificationCallback callback = (NotificationCallback)iterator.next();
					callback.onSyncStarted();
				}
			}
		}
	}

	/**
	 * Clears the flag and calls onSyncFinished on each listener, holding the same lock as pause so
	 * that the two notifications never interleave.
	 */
	public final void resume() {
		synchronized (listeners) {
			paused = false;
			if (!listeners.isEmpty()) {
				Iterator iterator = listeners.iterator();
				while (iterator.hasNext()) {
					NotificationCallback callback = (NotificationCallback)iterator.next();
					callback.onSyncFinished();
				}
			}
		}
	}

	/**
	 * Read without taking the listener lock; it reports whichever of pause or resume ran last.
	 */
	public final boolean getPaused() {
		return paused;
	}

	/**
	 * Only toggles the flag; requests already running finish normally, and the flag is checked
	 * again at the start of each later call.
	 */
	public final void setEnabled(boolean value) {
		enabled = value;
	}

	public final boolean getEnabled() {
		return enabled;
	}

	/**
	 * Returns the signed-in account's id from /me, or null when disabled, when the token is null,
	 * when the reply lacks "id", or on any failure caught below. The id is taken with
	 * get(...).toString(), so a numeric JSON id comes back as its decimal text.
	 */
	public final String getMyId(String userToken) {
		String myId = null;
		if (!enabled) {
			return myId;
		}
		if (userToken == null) {
			FileLogger.getInstance().log(logTag, "Missing token, can't get account info...", true);
			return myId;
		}
		// The token is appended raw at request time, so the logged text never contains it.
		String url = graphApiUrl + "/me?fields=id&access_token=";
		HttpClient client = new DefaultHttpClient();
		// These five parameters repeat in every method: 15000 ms to connect, 15000 ms of socket
		// inactivity before a read fails, a check for stale pooled connections, Nagle's algorithm
		// turned off, and an 8192-byte socket buffer.
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url + userToken);
			// Only a request for gzip; the reply is unwrapped below only if the server actually
			// answers with gzip.
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			// The Content-Encoding check ignores case, and a reply without the header is read as
			// plain text.
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			// Reads the whole body into one string; HttpClient uses the charset from the reply's
			// content type or, lacking one, its default.
			String reply = EntityUtils.toString(entity);
			// A body that is not a JSON object, for example the bare word false, throws
			// JSONException here and ends in the null return.
			JSONObject payload = new JSONObject(reply);
			if (payload.has("id")) {
				myId = payload.get("id").toString();
			} else {
				FileLogger.getInstance().log(logTag, "Missing id, can't get account info...", true);
				FileLogger.getInstance().log(logTag, reply);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			// Runs on the success path and after every handler, so each call releases its
			// connections; clients are not reused between calls.
			client.getConnectionManager().shutdown();
		}

		return myId;
	}

	/**
	 * Resolves a user's first name in at most two tries. The first sends no token; if the reply
	 * lacks first_name or anything fails, the method calls itself once with retry true, which adds
	 * the stored token. The second call never recurses again because retry is already true, so the
	 * depth is at most two.
	 */
	public final String getFirstName(String id, boolean retry) {
		FileLogger.getInstance().log(logTag, "getFirstName: " + retry, true);
		if (!enabled) {
			return null;
		}
		if (id == null) {
			return null;
		}
		// For id "123" the first try asks for the Base plus "/123?fields=first_name"; because the
		// query already exists, the token on the retry is joined with "&".
		String url = graphApiUrl + "/" + id + "?fields=first_name";
		if (retry) {
			// peekInstance may return null, and the stored token may be null; either way the retry
			// goes out without a token and simply repeats the first request.
			NotificationDatabase database = NotificationDatabase.peekInstance();
			if (database != null) {
				String token = database.getAccessToken();
				if (token != null) {
					url = url + "&access_token=" + token;
				}
			}
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if (payload.has("first_name")) {
				return payload.get("first_name").toString();
			}
			// A valid JSON reply without the field, such as an error object, also triggers the
			// single retry.
			if (!retry) {
				return getFirstName(id, true);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getFirstName(id, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getFirstName(id, true);
			}
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getFirstName(id, true);
			}
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getFirstName(id, true);
			}
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getFirstName(id, true);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}

		// Reached only when the retry itself failed, or when a first attempt found no field but
		// retry was already true.
		return null;
	}

	/**
	 * Same two-try scheme as getFirstName, but it fetches the whole object and returns its "name"
	 * field.
	 */
	public final String getUserName(String id, boolean retry) {
		FileLogger.getInstance().log(logTag, "getUserName: " + retry, true);
		if (!enabled) {
			return null;
		}
		if (id == null) {
			return null;
		}
		// Here the URL has no query string, so the retry appends the token with "?" rather than
		// "&".
		String url = graphApiUrl + "/" + id;
		if (retry) {
			NotificationDatabase database = NotificationDatabase.peekInstance();
			if (database != null) {
				String token = database.getAccessToken();
				if (token != null) {
					url = url + "?access_token=" + token;
				}
			}
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if (payload.has("name")) {
				return payload.get("name").toString();
			}
			if (!retry) {
				return getUserName(id, true);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserName(id, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserName(id, true);
			}
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserName(id, true);
			}
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserName(id, true);
			}
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserName(id, true);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Turns an alias into an id. A cached alias in NotificationDatabase is returned before the
	 * enabled check, so cached aliases still resolve while the API is disabled. Otherwise the
	 * Graph API is asked, with the token added on the retry only, and a successful answer is
	 * stored with saveAlias for later calls.
	 */
	private String getUserId(String userName, boolean retry) {
		FileLogger.getInstance().log(logTag, "getUserId: " + retry, true);
		if (userName == null) {
			return null;
		}
		// The database handle is kept for the whole method and reused both for the token on the
		// retry and for saving the result.
		NotificationDatabase database = NotificationDatabase.peekInstance();
		if (database != null) {
			String aliasId = database.getAliasId(userName);
			if (aliasId != null) {
				return aliasId;
			}
		}
		// Only a cache miss reaches the network, so disabling stops new lookups but not cached
		// answers.
		if (!enabled) {
			return null;
		}
		FileLogger.getInstance().log(logTag, "Getting userID from alias " + userName, true);
		String url = graphApiUrl + "/" + userName + "?fields=id";
		// The first try sends no token, matching the other lookup methods.
		if ((retry) && (database != null)) {
			String token = database.getAccessToken();
			if (token != null) {
				url = url + "&access_token=" + token;
			}
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			FileLogger.getInstance().log(logTag, reply);
			JSONObject payload = new JSONObject(reply);
			// JSONObject.get throws JSONException when "id" is missing, so a reply without it goes
			// to the JSONException handler, and to its single retry, before the check below runs.
			FileLogger.getInstance().log(logTag, "  -- ID: " + payload.get("id"));
			if ((payload.has("id")) || (payload.isNull("id"))) {
				String id = payload.get("id").toString();
				if (database != null) {
					// Saving the pair means the next lookup of the same alias is answered from the
					// database check above without a request.
					database.saveAlias(userName, id);
				}
				return id;
			}
			if (!retry) {
				return getUserId(userName, true);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserId(userName, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserId(userName, true);
			}
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserId(userName, true);
			}
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserId(userName, true);
			}
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getUserId(userName, true);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Same two-try scheme as getFirstName, returning the application's icon_url field, or null.
	 */
	public final String getApplicationIconUrl(String appId, boolean retry) {
		FileLogger.getInstance().log(logTag, "getApplicationIconUrl: " + retry, true);
		if (!enabled) {
			return null;
		}
		if (appId == null) {
			return null;
		}
		String url = graphApiUrl + "/" + appId + "?fields=icon_url";
		if (retry) {
			NotificationDatabase database = NotificationDatabase.peekInstance();
			if (database != null) {
				String token = database.getAccessToken();
				if (token != null) {
					url = url + "&access_token=" + token;
				}
			}
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if (payload.has("icon_url")) {
				return payload.get("icon_url").toString();
			}
			if (!retry) {
				return getApplicationIconUrl(appId, true);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getApplicationIconUrl(appId, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getApplicationIconUrl(appId, true);
			}
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getApplicationIconUrl(appId, true);
			}
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getApplicationIconUrl(appId, true);
			}
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
			if (!retry) {
				return getApplicationIconUrl(appId, true);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Single attempt with the caller's token, no retry. Null when disabled, when either argument
	 * is null, when the field is missing, or on a caught failure.
	 */
	public final String getPictureUrl(String userToken, String id) {
		String pictureUrl = null;
		if ((!enabled) || (userToken == null) || (id == null)) {
			return pictureUrl;
		}
		String url = graphApiUrl + "/" + id + "?fields=picture&access_token=" + userToken;
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			// The field is turned into text with toString, so if the server sends a nested object
			// the caller gets that object's JSON text, not a bare URL.
			if (payload.has("picture")) {
				pictureUrl = payload.get("picture").toString();
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return pictureUrl;
	}

	/**
	 * Returns the source inside the cover object, or null. A single attempt with the caller's
	 * token.
	 */
	public final String getCoverPhotoUrl(String userToken, String id) {
		String coverPhotoUrl = null;
		if ((!enabled) || (userToken == null) || (id == null)) {
			return coverPhotoUrl;
		}
		FileLogger.getInstance().log(logTag, "Getting cover photo of user " + id, true);
		String url = graphApiUrl + "/" + id + "?fields=cover&access_token=" + userToken;
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			// has alone would accept an explicit JSON null, and getJSONObject would then throw;
			// the isNull test skips that case.
			if ((payload.has("cover")) && (!payload.isNull("cover"))) {
				JSONObject data = payload.getJSONObject("cover");
				// isNull is also true for a missing key, so this branch is entered when source is
				// absent; get then throws JSONException, which the handler below logs, and the
				// method returns null. An explicit JSON null yields the text "null".
				if ((data != null) && ((data.has("source")) || (data.isNull("source")))) {
					coverPhotoUrl = data.get("source").toString();
				}
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return coverPhotoUrl;
	}

	/**
	 * Returns the id of the video's "from" owner, used by buildPostUrl to prefix a bare video id.
	 * It always sends the stored token when one exists and makes one attempt only.
	 */
	private String getVideoOwnerId(String videoId) {
		String ownerId = null;
		if (!enabled) {
			return ownerId;
		}
		if (videoId == null) {
			return ownerId;
		}
		// The query already holds "?fields=from", so the token is added with "&".
		String url = graphApiUrl + "/" + videoId + "?fields=from";
		NotificationDatabase database = NotificationDatabase.peekInstance();
		if (database != null) {
			String token = database.getAccessToken();
			if (token != null) {
				url = url + "&access_token=" + token;
			}
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if ((payload.has("from")) && (!payload.isNull("from"))) {
				JSONObject data = payload.getJSONObject("from");
				if ((data != null) && ((data.has("id")) && (!data.isNull("id")))) {
					FileLogger.getInstance().log(logTag, "Video " + videoId + " belongs to " + data.get("id"), true);
					ownerId = data.get("id").toString();
				}
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return ownerId;
	}

	/**
	 * Publishes a status or a link and returns the new object's id, or null. At least one of
	 * message and link is required; both may be sent together.
	 */
	public final String postToFeed(String userToken, String message, String id, String link) {
		String postId = null;
		if (!enabled) {
			return postId;
		}
		if (userToken == null) {
			return postId;
		}
		if ((message == null) && (link == null)) {
			return postId;
		}
		String url;
		// Endpoint choice: without a link, the feed of id, or of the account when id is null; with
		// a link and no id, /me/links; with a link and an id, that id's feed.
		if (link == null) {
			if (id == null) {
				url = graphApiUrl + "/me/feed?access_token=" + userToken;
			} else {
				url = graphApiUrl + "/" + id + "/feed?access_token=" + userToken;
			}
		} else {
			if (id == null) {
				url = graphApiUrl + "/me/links?access_token=" + userToken;
			} else {
				url = graphApiUrl + "/" + id + "/feed?access_token=" + userToken;
			}
		}

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpPost post = new HttpPost(url);
			// Each field is added only when non-null, so a link-only post sends just link and a
			// text-only post sends just message, form-encoded as UTF-8.
			List nameValuePairs = new ArrayList();
			if (link != null) {
				nameValuePairs.add(new BasicNameValuePair("link", link));
			}
			if (message != null) {
				nameValuePairs.add(new BasicNameValuePair("message", message));
			}
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			post.setHeader("ContentType", "application/x-www-form-urlencoded");
			post.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(post);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			// The raw reply is logged on every call, and logged again with the flag set when it
			// carries no id.
			FileLogger.getInstance().log(logTag, reply);
			JSONObject payload = new JSONObject(reply);
			if (payload.has("id")) {
				postId = payload.get("id").toString();
			} else {
				FileLogger.getInstance().log(logTag, reply, true);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SecurityException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return postId;
	}

	/**
	 * Loads notifications page by page and hands them to listeners in one list. Returns 0 when
	 * disabled, not modified or done; 190 for a null token; the Graph error code from an error
	 * reply; and -1 to -4 for protocol, argument, I/O and JSON failures. NotificationDatabase must
	 * be open: peekInstance is used here without a null check.
	 */
	public final int fetchNotifications(String token, String localeName) {
		if (!enabled) {
			return 0;
		}

		// 190 is the same value returned when the server reports code 190, so callers can treat a
		// missing token and a rejected one alike.
		if (token == null) {
			return 190;
		}

		long start = System.currentTimeMillis();

		FileLogger.getInstance().log(logTag, "Sending notifications request...", true);

		// The ETag is stored under this token-free URL, so it stays valid when the token changes.
		// localeName is inserted as given, without encoding.
		String urlBase = graphApiUrl + "/me/notifications" +  "?fields=id,unread,from,application,updated_time,created_time,title,link&locale=" + localeName + "&access_token=";

		NotificationDatabase database = NotificationDatabase.peekInstance();
		String etag = database.getEtag(urlBase);

		FileLogger.getInstance().log(logTag, "ETag for notifications: " + etag, true);

		// Only the first page uses this URL; later pages follow the paging "next" link exactly as
		// the server returned it, with nothing appended.
		String url = urlBase + token;

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		ArrayList notifications = null;
		boolean isFirstApiCall = true;
		try {
			while (url != null) {
				HttpGet method = new HttpGet(url);
				method.addHeader("Accept-Encoding", "gzip");
				// If-None-Match goes on the first page only, so later pages are always returned in
				// full.
				if ((isFirstApiCall) && (etag != null)){
					FileLogger.getInstance().log(logTag, "Adding ETag header: " + etag, true);
					method.addHeader("If-None-Match", etag);
				}

				HttpResponse response = client.execute(method);

				// A 304 on the first page means nothing changed since the stored ETag; the method
				// returns 0 at once and listeners are not called.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					FileLogger.getInstance().log(logTag, response.getStatusLine() + ", no new notification", true);
					return 0;
				}

				// The new ETag is saved before the body is parsed. If an error reply or an
				// exception follows, the code below deletes it again, so the next poll fetches
				// everything instead of getting a 304 for data that was never delivered.
				if ((isFirstApiCall) && (response.containsHeader("ETag"))) {
					etag = response.getFirstHeader("ETag").getValue();
					FileLogger.getInstance().log(logTag, "Storing ETag: " + etag, true);
					NotificationDatabase.peekInstance().saveEtag(urlBase, etag);
				}

				Header header = response.getFirstHeader("Content-Encoding");
				if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
					HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
					response.setEntity(gzipEntity);
				}

				long responseTime = System.currentTimeMillis();
				FileLogger.getInstance().log(logTag, " -- Got response (" + (responseTime - start) + "ms)", true);

				HttpEntity entity = response.getEntity();
				String reply = EntityUtils.toString(entity);
				long bodyTime = System.currentTimeMillis();
				FileLogger.getInstance().log(logTag, " -- Got body (" + (bodyTime - responseTime) + "ms)", true);

				JSONObject payload = new JSONObject(reply);
				// An error comes either as an object with a numeric "code" or as a bare value
				// under "error"; both paths end in the same code, and code 190 also runs
				// checkPermissions with this token before returning.
				if (payload.has("error")) {
					Object obj = payload.get("error");
					FileLogger.getInstance().log(logTag, "  -- " + (obj != null ? obj.toString() : "???"), true);

					int errorCode = 0;
					if ((obj instanceof JSONObject)) {
						JSONObject errorObject = (JSONObject)obj;
						if (errorObject.has("type")) {
							FileLogger.getInstance().log(logTag, "  -- Got error " + errorObject.get("type"), true);
						}
						else {
							FileLogger.getInstance().log(logTag, "  -- Got error " + errorObject.toString(), true);
						}

						// getInt throws JSONException when the error object has no "code", which
						// turns the whole fetch into -4.
						errorCode = errorObject.getInt("code");
						if (errorCode == 190) {
							checkPermissions(token);
						}
					}
					else {
						errorCode = payload.getInt("error");

						if (errorCode == 190) {
							checkPermissions(token);
						}
					}

					// Deleting the ETag makes the next call send no If-None-Match, so the error
					// cannot be hidden behind a later 304.
					FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
					NotificationDatabase.peekInstance().deleteEtag(urlBase);

					return errorCode;
				}

				if (payload.has("data")) {
					JSONArray payloadData = payload.getJSONArray("data");
					// An empty data array ends the loop even if paging is present.
					if (payloadData.length() <= 0) {
						url = null;
					} else {
						for (int i = 0; i < payloadData.length(); i++) {
							JSONObject item = (JSONObject)payloadData.get(i);
							// Items with neither timestamp are skipped entirely.
							if ((item.has("created_time")) || (item.has("updated_time"))) {
								GeneralNotification notification = new GeneralNotification();
								if (item.has("id")) {
									notification.setNotificationId(item.getString("id"));
								}
								if (item.has("from")) {
									if (item.isNull("from")) {
										FileLogger.getInstance().log(logTag, "Notification: from is null!", true);
									} else {
										JSONObject fromObj = item.getJSONObject("from");
										if (fromObj.has("id")) {
											// The sender field receives the "from" id, not the
											// display name; buildPostUrl later uses it as a Graph
											// id.
											notification.setSenderName(fromObj.getString("id"));
										}
									}
								}
								if (item.has("application")) {
									if (item.isNull("application")) {
										FileLogger.getInstance().log(logTag, "Notification: application is null!", true);
									} else {
										// getString("id") throws JSONException when the
										// application object has no id, which aborts the whole
										// fetch with -4.
										JSONObject applicationObj = item.getJSONObject("application");
										notification.setAppId(applicationObj.getString("id"));
									}
								}
								if (item.has("title")) {
									notification.setTitle(item.getString("title"));
								}
								if (item.has("link")) {
									notification.setLink(item.getString("link"));
								}
								// Links to the pokes page get a fixed application id, replacing
								// whatever the application field set above.
								if (notification.getLink() != null) {
									if (notification.getLink().contains("facebook.com/pokes")) {
										notification.setAppId("183217215062060");
									}
								}
								GregorianCalendar calendar = new GregorianCalendar();
								// The pattern parses up to the seconds and parsing of a single
								// string stops there, so a trailing offset such as "+0000" is
								// ignored; the time zone set to UTC gives the instant its meaning.
								SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
								// updated_time wins over created_time. On a ParseException the
								// calendar keeps the current time, because a new GregorianCalendar
								// starts at now.
								try {
									if (item.has("updated_time")) {
										calendar.setTime(timeFormat.parse(item.getString("updated_time")));
									} else if (item.has("created_time")) {
										calendar.setTime(timeFormat.parse(item.getString("created_time")));
									} else {
										calendar.setTime(new Date());
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// Stored as whole epoch seconds in decimal text; dividing by 1000
								// drops the milliseconds.
								notification.setCreatedTime(calendar.getTimeInMillis() / 1000L + "");
								if (notifications == null) {
									notifications = new ArrayList();
								}
								notifications.add(notification);
							}
						}
						// Without paging, or without a next link, the loop stops after this page.
						if (payload.has("paging")) {
							JSONObject paging = payload.getJSONObject("paging");
							if (paging.has("next")) {
								url = paging.getString("next");
							} else {
								url = null;
							}
						}
						else {
							url = null;
						}
					}
				}
				else {
					url = null;
				}
				// Cleared after the first page so the ETag header and ETag saving above apply only
				// once per call.
				isFirstApiCall = false;
			}

			// Listeners hear nothing when no item qualified; otherwise each gets the same list
			// holding every page's notifications.
			if (notifications == null) {
				FileLogger.getInstance().log(logTag, "NormalNotification: null reply!", true);
			} else if (notifications.isEmpty()) {
				FileLogger.getInstance().log(logTag, "NormalNotification: empty reply!", true);
			} else {
				// Callbacks run on this fetching thread while the listener lock is held, so a slow
				// callback delays pause, resume and the other fetches.
				synchronized (listeners) {
					if (!listeners.isEmpty()) {
						Iterator iterator = listeners.iterator();
						while (iterator.hasNext()) {
							NotificationCallback callback = (NotificationCallback)iterator.next();
							callback.onNotificationsLoaded(notifications);
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -1;
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -2;
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -3;
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -4;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return 0;
	}

	/**
	 * Collects the ids of unread GeneralNotifications into one comma-separated parameter and hands
	 * it to a MarkReadTask, which is started. Other notification types and already-read items are
	 * skipped. For unread ids "11" and "12" the text is "notification_ids=11,12".
	 */
	public final void markNotificationsRead(ArrayList notifications, String token) {
		if ((!enabled) || (notifications == null) || (notifications.isEmpty()) || (token == null)) {
			return;
		}
		String parameters = "notification_ids=";
		Iterator iterator = notifications.iterator();
		// isEmpty tells whether an id has been appended yet, so the first id gets no leading
		// comma.
		boolean isEmpty = true;

		while (iterator.hasNext()) {
			BaseNotification notification = (BaseNotification)iterator.next();
			if ((notification instanceof GeneralNotification)) {
				if (!notification.isRead()) {
					GeneralNotification generalNotification = (GeneralNotification)notification;
					if (isEmpty) {
						parameters = parameters + generalNotification.getNotificationId();
						isEmpty = false;
					} else {
						parameters = parameters + "," + generalNotification.getNotificationId();
						isEmpty = false;
					}
				}
			}
		}
		// If nothing qualified, no task is created.
		if (!isEmpty) {
			new MarkReadTask(this, parameters, token).start();
		}
	}

	/**
	 * Single-notification form of markNotificationsRead, handed to MarkReadLoggingTask instead.
	 * Read notifications and non-general types are ignored.
	 */
	public final void markNotificationRead(BaseNotification notification, String token) {
		if ((!enabled) || (notification == null) || (token == null)) {
			return;
		}
		if (!notification.isRead()) {
			if ((notification instanceof GeneralNotification)) {
				GeneralNotification generalNotification = (GeneralNotification)notification;
				String parameters = "notification_ids=" + generalNotification.getNotificationId();
				new MarkReadLoggingTask(this, parameters, token).start();
			}
		}
	}

	/**
	 * Loads pending friend requests with the same ETag, paging and return-code scheme as
	 * fetchNotifications, building one FriendRequestNotification per distinct requester.
	 */
	public final int fetchFriendRequests(String token) {
		if (!enabled) {
			return 0;
		}

		if (token == null) {
			return 190;
		}

		// As in fetchNotifications, the ETag key is this URL without the token.
		String urlBase = graphApiUrl + "/me/friendrequests?access_token=";

		NotificationDatabase database = NotificationDatabase.peekInstance();
		String etag = database.getEtag(urlBase);

		FileLogger.getInstance().log(logTag, "ETag for friends requests: " + etag, true);

		String url = urlBase + token;

		long start = System.currentTimeMillis();
		FileLogger.getInstance().log(logTag, "Sending friends request...", true);

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		ArrayList notifications = null;
		boolean isFirstApiCall = true;
		// Ids already turned into notifications during this call; created on first use.
		Vector seenFriendIds = null;
		try
		{
			while (url != null) {
				HttpGet method = new HttpGet(url);
				method.addHeader("Accept-Encoding", "gzip");
				if ((isFirstApiCall) && (etag != null)) {
					FileLogger.getInstance().log(logTag, "Adding ETag header: " + etag, true);
					method.addHeader("If-None-Match", etag);
				}
				HttpResponse response = client.execute(method);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					FileLogger.getInstance().log(logTag, response.getStatusLine() + ", no new friends request", true);
					return 0;
				}

				if ((isFirstApiCall) && (response.containsHeader("ETag"))) {
					etag = response.getFirstHeader("ETag").getValue();
					FileLogger.getInstance().log(logTag, "Storing ETag: " + etag, true);
					NotificationDatabase.peekInstance().saveEtag(urlBase, etag);
				}

				Header header = response.getFirstHeader("Content-Encoding");
				if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
					HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
					response.setEntity(gzipEntity);
				}

				long responseTime = System.currentTimeMillis();
				FileLogger.getInstance().log(logTag, " -- Got response (" + (responseTime - start) + "ms)", true);

				HttpEntity entity = response.getEntity();
				String reply = EntityUtils.toString(entity);
				long bodyTime = System.currentTimeMillis();
				FileLogger.getInstance().log(logTag, " -- Got body (" + (bodyTime - responseTime) + "ms)", true);

				JSONObject payload = new JSONObject(reply);
				if (payload.has("error")) {
					Object obj = payload.get("error");
					FileLogger.getInstance().log(logTag, "  -- " + (obj != null ? obj.toString() : "???"), true);

					int errorCode = 0;
					if ((obj instanceof JSONObject)) {
						JSONObject errorObject = (JSONObject)obj;
						if (errorObject.has("type")) {
							FileLogger.getInstance().log(logTag, "  -- Got error " + errorObject.get("type"), true);
						} else {
							FileLogger.getInstance().log(logTag, "  -- Got error " + errorObject.toString(), true);
						}

						errorCode = errorObject.getInt("code");
						if (errorCode == 190) {
							checkPermissions(token);
						}
					} else {
						errorCode = payload.getInt("error");

						if (errorCode == 190) {
							checkPermissions(token);
						}
					}

					FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
					NotificationDatabase.peekInstance().deleteEtag(urlBase);

					return errorCode;
				}
				if (payload.has("data"))
				{
					JSONArray payloadData = payload.getJSONArray("data");
					if (payloadData.length() > 0) {
						for (int i = 0; i < payloadData.length(); i++) {
							JSONObject item = (JSONObject)payloadData.get(i);
							// Only items with created_time become notifications, and an item whose
							// "from" is missing or null is skipped.
							if (item.has("created_time")) {
								FriendRequestNotification notification = new FriendRequestNotification();
								if (item.has("from")) {
									if (item.isNull("from")) {
										FileLogger.getInstance().log(logTag, "FriendRequestNotification: from is null!", true);
									} else {
										JSONObject friend = item.getJSONObject("from");
										// getString throws JSONException when "from" has no id,
										// which turns the whole fetch into -4.
										String friendId = friend.getString("id");
										if (seenFriendIds == null) {
											seenFriendIds = new Vector();
										}
										if (seenFriendIds.contains(friendId))
										{
											// Already seen this friend: stop paging after this page
											url = null;
										} else {
											// A first-seen id becomes a notification; a repeat
											// creates nothing and sets url to null, so the current
											// page finishes but no further page is requested.
											seenFriendIds.add(friendId);
											notification.setSenderName(friend.getString("id"));
											if (friend.has("name")) {
												notification.setTitle(friend.getString("name"));
											}
											// Every friend request gets the same fixed
											// find-friends link, unread state and no creation
											// time, whatever the reply holds.
											notification.setLink("http://www.facebook.com/find-friends");
											notification.setRead(false);
											notification.setCreatedTime(null);
											if (notifications == null) {
												notifications = new ArrayList();
											}
											notifications.add(notification);
										}
									}
								}
							}
						}
					}
					// url is already null when a repeated id was seen, which skips the paging
					// lookup and ends the loop.
					if ((url != null) && (payload.has("paging"))) {
						JSONObject paging = payload.getJSONObject("paging");
						if (paging.has("next")) {
							url = paging.getString("next");
						} else {
							url = null;
						}
					} else {
						url = null;
					}
				} else {
					url = null;
				}
				isFirstApiCall = false;
			}
			if (notifications == null) {
				FileLogger.getInstance().log(logTag, "FriendRequestNotification: null reply!", true);
			} else if (notifications.isEmpty()) {
				FileLogger.getInstance().log(logTag, "FriendRequestNotification: empty reply!", true);
			} else {
				synchronized (listeners) {
					if (!listeners.isEmpty()) {
						Iterator iterator = listeners.iterator();
						while (iterator.hasNext()) {
							NotificationCallback callback = (NotificationCallback)iterator.next();
							callback.onNotificationsLoaded(notifications);
						}
					}
				} 
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -1;
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -2;
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -3;
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);

			FileLogger.getInstance().log(logTag, "Invalidate the ETag...", true);
			NotificationDatabase.peekInstance().deleteEtag(urlBase);

			return -4;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return 0;
	}

	/**
	 * Queries unanswered event invites through the legacy FQL endpoint. Parsing and error codes
	 * come from BaseNotification.parseNotifications; the time values computed first are only logged.
	 */
	public final int fetchEventInvites(String userToken)
	{
		if (!enabled) {
			return 0;
		}

		if (userToken == null) {
			return 190;
		}

		// Formats now with the default pattern and zone, then reparses that text as Pacific time;
		// the default short pattern has no seconds, so the instant loses them and moves by the
		// difference between the two zones.
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat format = new SimpleDateFormat();
		String timestamp = format.format(calendar.getTime());
		FileLogger.getInstance().log(logTag, "Current time: " + timestamp, true);

		GregorianCalendar now = new GregorianCalendar();
		format.setTimeZone(TimeZone.getTimeZone("US/Pacific"));

		try {
			now.setTime(format.parse(timestamp));
		} catch (ParseException e) {
			FileLogger.getInstance().logException(logTag, e);
		}
		// Dividing and multiplying by 1000 leaves the calendar on a whole second; value is the
		// second count shown in the log line.
		long value = now.getTimeInMillis() / 1000L;
		now.setTimeInMillis(value * 1000L);

		// "&access_token=" sits inside the string, so once the token is added it becomes a
		// separate URL parameter beside query.
		String fqlQuery = "SELECT eid,name,location,start_time FROM event WHERE eid IN (SELECT eid FROM event_member WHERE uid=me() AND rsvp_status='not_replied')" + "&access_token=";
		String messageQuery = fqlQuery + userToken;
		// Only spaces and ">" are percent-encoded. Any other character that URI parsing rejects
		// makes HttpGet throw IllegalArgumentException, which is returned as -2.
		messageQuery = messageQuery.replace(" ", "%20").replace(">", "%3E");

		long start = System.currentTimeMillis();
		FileLogger.getInstance().log(logTag, "Sending events request [" + value + "] " + format.format(now.getTime()), true);

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			// Goes to the REST host rather than graphApiUrl, and no ETag is used for this
			// endpoint.
			HttpGet method = new HttpGet("https://api.facebook.com/method/fql.query?query=" + messageQuery);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			long responseTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got response (" + (responseTime - start) + "ms)", true);

			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			long bodyTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got body (" + (bodyTime - responseTime) + "ms)", true);

			ArrayList notifications = null;

			try {
				// parseNotifications throws ApiErrorException carrying the API error code; the
				// time lines below are logged only on success.
				notifications = BaseNotification.parseNotifications(reply);

				long parseTime = System.currentTimeMillis();
				FileLogger.getInstance().log(logTag, " -- Parsed body (" + (parseTime - bodyTime) + "ms)", true);
				FileLogger.getInstance().log(logTag, " -- -- Total operation time: " + (parseTime - start) + "ms", true);
			} catch (ApiErrorException e) {
				FileLogger.getInstance().log(logTag, "Got error code " + e.getCode() + ", checking permissions");
				if (e.getCode() == 190) {
					checkPermissions(userToken);
				}
				// Any API code is returned to the caller; only 190 first runs checkPermissions
				// with this token.
				return e.getCode();
			}

			if (notifications == null) {
				FileLogger.getInstance().log(logTag, "EventInviteNotification: null reply!", true);
				FileLogger.getInstance().log(logTag, "  -- Body was: " + reply, true);
			}
			else if (notifications.isEmpty()) {
				FileLogger.getInstance().log(logTag, "EventInviteNotification: empty reply!", true);
				FileLogger.getInstance().log(logTag, "  -- Body was: " + reply, true);
			} else {
				synchronized (listeners) {
					if (!listeners.isEmpty()) {
						Iterator iterator = listeners.iterator();
						while (iterator.hasNext()) {
							NotificationCallback callback = (NotificationCallback)iterator.next();
							callback.onNotificationsLoaded(notifications);
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			return -1;
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
			return -2;
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			return -3;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return 0;
	}

	/**
	 * Loads unread inbox threads through FQL and hands them to listeners, with the same return
	 * codes as fetchEventInvites.
	 */
	public final int fetchInboxMessages(String userToken) {
		if (!enabled) {
			return 0;
		}

		if (userToken == null) {
			return 190;
		}

		// When a latest inbox time is stored, only threads updated after it are requested, so
		// repeated polls return only newer threads.
		String latestThreadTime = null;
		NotificationDatabase database = NotificationDatabase.peekInstance();
		if (database != null) {
			latestThreadTime = database.getLatestInboxTime();
		}
		String fqlQuery;
		// folder_id=0 and unread!=0 are fixed filters; with no stored time every matching thread
		// is requested.
		if (latestThreadTime == null) {
			fqlQuery = "SELECT thread_id,updated_time,snippet_author,snippet FROM thread WHERE folder_id=0 AND unread!=0&access_token=" + userToken;
		} else {
			fqlQuery = "SELECT thread_id,updated_time,snippet_author,snippet FROM thread WHERE folder_id=0 AND unread!=0 AND updated_time>" + latestThreadTime + "&access_token=" + userToken;
		}
		// With a stored time of 1400000000 the filter text becomes "updated_time%3E1400000000"
		// once ">" and the spaces are encoded.
		String messageQuery = fqlQuery.replace(" ", "%20").replace(">", "%3E");

		long start = System.currentTimeMillis();
		FileLogger.getInstance().log(logTag, "Sending inbox request...", true);

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet("https://api.facebook.com/method/fql.query?query=" + messageQuery);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			long responseTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got response (" + (responseTime - start) + "ms)", true);

			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			long bodyTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got body (" + (bodyTime - responseTime) + "ms)", true);

			ArrayList notifications = null;

			try
			{
				notifications = BaseNotification.parseNotifications(reply);

				long parseTime = System.currentTimeMillis();
				FileLogger.getInstance().log(logTag, " -- Parsed body (" + (parseTime - bodyTime) + "ms)", true);
				FileLogger.getInstance().log(logTag, " -- -- Total operation time: " + (parseTime - start) + "ms", true);
			} catch (ApiErrorException e) {
				FileLogger.getInstance().log(logTag, "Got error code " + e.getCode() + ", checking permissions");
				if (e.getCode() == 190) {
					checkPermissions(userToken);
				}
				return e.getCode();
			}

			// Both the null and the empty case log the raw body so the reply can be inspected.
			if (notifications == null) {
				FileLogger.getInstance().log(logTag, "InboxMessageNotification: null reply!", true);
				FileLogger.getInstance().log(logTag, "  -- Body was: " + reply, true);
			} else if (notifications.isEmpty()) {
				FileLogger.getInstance().log(logTag, "InboxMessageNotification: empty reply!", true);
				FileLogger.getInstance().log(logTag, "  -- Body was: " + reply, true);
			} else {
				synchronized (listeners) {
					if (!listeners.isEmpty()) {
						Iterator iterator = listeners.iterator();
						while (iterator.hasNext()) {
							NotificationCallback callback = (NotificationCallback)iterator.next();
							callback.onNotificationsLoaded(notifications);
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			return -1;
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
			return -2;
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			return -3;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return 0;
	}

	/**
	 * True when the account's birthday text starts with today's month and day in two digits each,
	 * using the device's default zone. False when disabled, when the field is absent, or on a
	 * caught failure.
	 */
	public final boolean isBirthdayToday(String userToken) {
		boolean isBirthday = false;
		if (!enabled) {
			return isBirthday;
		}

		// The token is appended when the request is built; it is not checked for null first.
		String url = graphApiUrl + "/me?fields=birthday&access_token=";

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url + userToken);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if (payload.has("birthday")) {
				GregorianCalendar calendar = new GregorianCalendar();
				// MONTH counts from 0, hence +1.
				String monthNumber = String.format("%02d", new Object[] { Integer.valueOf(calendar.get(GregorianCalendar.MONTH) + 1) });
				String dayNumber = String.format("%02d", new Object[] { Integer.valueOf(calendar.get(GregorianCalendar.DAY_OF_MONTH)) });
				String birthday = payload.getString("birthday");
				// For month 3, day 9 the prefix is "03/09", which matches both a birthday with a
				// year and one without.
				if (birthday.startsWith(monthNumber + "/" + dayNumber)) {
					return true;
				}
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return isBirthday;
	}

	/**
	 * Maps a notification's web link to a Graph object URL. The main strategy aims at the post or
	 * object itself, often as an owner_object id; the backup strategy aims at the owner or
	 * container, or gives null when it has none. The first matching pattern wins, so a link
	 * containing both "/posts/" and "/groups/" takes the posts branch. Null means no usable path.
	 */
	private String buildPostUrl(BaseNotification notification, boolean useBackupStrategy)
	{
		String postUrl = null;

		// A null notification or link has nothing to parse; getPost checks the same before calling
		// here.
		if ((notification == null) || (notification.getLink() == null)) {
			return postUrl;
		}
		// Every result is this prefix plus an id or path; nothing is URL-encoded.
		String urlBase = graphApiUrl + "/";
		if ((notification instanceof GeneralNotification)) {
			String url = notification.getLink();
			// For ".../some.alias/posts/123?x=1" the query is dropped, the split gives the alias
			// part and "123", the last path segment "some.alias" is resolved by getUserId, say to
			// "456", and the result is the base plus "/456_123", or "/456" for the backup.
			if (url.contains("/posts/")) {
				String[] parts = (url.contains("?") ? url.split("\\?")[0] : url).split("/posts/");
				// A link ending right after "/posts/" splits into one part, because trailing empty
				// strings are dropped, and produces null.
				if ((parts != null) && (parts.length == 2)) {
					String userId;
					if (!parts[0].contains("/")) {
						userId = parts[0];
					} else {
						String[] pathParts = parts[0].split("/");
						userId = pathParts[(pathParts.length - 1)];
					}
					// A numeric owner is used as is; anything else goes through getUserId, which
					// may call the network. If that gives null, the concatenations below contain
					// the text "null".
					try {
						Long.parseLong(userId);
					} catch (NumberFormatException ex) {
						userId = getUserId(userId, false);
					}
					// An id part that already contains "_" is taken as a complete owner_post id.
					String remainder = parts[1];
					if (!parts[1].contains("_")) {
						remainder = userId + "_" + parts[1];
					}
					if (useBackupStrategy)
					{
						postUrl = urlBase + userId;
					} else {
						postUrl = urlBase + remainder;
					}
				}
			} else if (url.contains("story_fbid")) {
				// For "permalink.php?story_fbid=111&id=222" this gives parameter "111" and owner
				// "222", so the main result is the base plus "/222_111" and the backup the base
				// plus "/222". Both searches require the key after position 0 and take the value
				// up to the next "&" or the end.
				String parameter;
				int startIndex = url.indexOf("story_fbid");
				if (startIndex > 0) {
					int endIndex = url.indexOf("=", startIndex);
					if (endIndex > 0) {
						endIndex++;
						int andIndex = url.indexOf("&", endIndex);
						if (andIndex < 0) {
							parameter = url.substring(endIndex);
						} else {
							parameter = url.substring(endIndex, andIndex);
						}
					} else {
						parameter = null;
					}
				} else {
					parameter = null;
				}
				// The first occurrence of "&id" is used; if it is missing, postUrl stays null and
				// the joins below contain the text "null".
				startIndex = url.indexOf("&id");
				if (startIndex > 0) {
					int endIndex = url.indexOf("=", startIndex);
					if (endIndex > 0) {
						endIndex++;
						int andIndex = url.indexOf("&", endIndex);
						if (andIndex < 0) {
							postUrl = url.substring(endIndex);
						} else {
							postUrl = url.substring(endIndex, andIndex);
						}
					}
				}
				// Reached for every story_fbid link, so a result is always built here, even when
				// either part was not found.
				if (useBackupStrategy) {
					postUrl = urlBase + postUrl;
				} else {
					postUrl = urlBase + postUrl + "_" + parameter;
				}
			} else if (url.contains("/groups/")) {
				// Takes everything after "/groups/", empty for a link ending exactly in "/groups/".
				String groupId = url.split("/groups/", -1)[1];
				String parameter;
				// For ".../groups/789/555" the group is "789" and the parameter "555", joined as
				// "789_555". A trailing slash alone leaves one part after split, so the parameter
				// is null.
				if (groupId.contains("/")) {
					String[] parts = groupId.split("/");
					groupId = parts[0];
					if (parts.length > 1) {
						parameter = parts[1];
					} else {
						parameter = null;
					}
				} else {
					parameter = null;
				}
				// A second segment already containing "_" is used as it stands.
				if (parameter != null) {
					if (!parameter.contains("_")) {
						parameter = groupId + "_" + parameter;
					}
					FileLogger.getInstance().log(logTag, "Group: " + urlBase + parameter, true);
					if (useBackupStrategy)
					{
						postUrl = urlBase + groupId;
					} else {
						postUrl = urlBase + parameter;
					}
				} else {
					FileLogger.getInstance().log(logTag, "Group: " + urlBase + groupId, true);
					// A bare group link has no backup target, so the backup strategy returns null
					// here.
					if (!useBackupStrategy) {
						postUrl = urlBase + groupId;
					}
				}
			} else if (url.contains("/pages/")) {
				if (url.split("/pages/").length >= 2) {
					String parameter = url.split("/pages/")[1];
					if (parameter.contains("/")) {
						String[] parts = parameter.split("/");
						if (parts.length > 1) {
							parameter = parts[1];
						} else {
							parameter = null;
						}
					}
					if (!useBackupStrategy) {
						postUrl = urlBase + parameter;
					}
				}
			} else if (url.contains("/notes/")) {
				// For ".../notes/some-alias/title/999" the third segment "999" is the note id;
				// with two segments the second is used, and with no slash the whole text.
				if (url.split("/notes/").length >= 2) {
					String parameter = url.split("/notes/")[1];
					if (parameter.contains("/")) {
						String[] parts = parameter.split("/");
						if (parts.length > 2) {
							postUrl = parts[2];
						} else if (parts.length > 1) {
							postUrl = parts[1];
						}
					} else {
						notification.getSenderName();

						postUrl = parameter;
					}
					// The owner comes from the sender field, not from the link. Long.parseLong
					// throws NumberFormatException for null too, so a null sender reaches
					// getUserId, which returns null for it.
					String userId = notification.getSenderName();
					try {
						Long.parseLong(userId);
					} catch (NumberFormatException ex) {
						userId = getUserId(userId, false);
					}
					if (useBackupStrategy) {
						postUrl = urlBase + userId;
					} else {
						postUrl = urlBase + userId + "_" + postUrl;
					}
				}
			} else if (url.contains("photo.php?fbid")) {
				int startIndex = url.indexOf("photo.php?fbid");
				if (startIndex > 0) {
					int endIndex = url.indexOf("=", startIndex);
					if (endIndex > 0) {
						endIndex++;
						int andIndex = url.indexOf("&", endIndex);
						String parameter;
						if (andIndex < 0) {
							parameter = url.substring(endIndex);
						} else {
							parameter = url.substring(endIndex, andIndex);
						}
						if (!useBackupStrategy) {
							postUrl = urlBase + parameter;
						}
					}
				}
			} else if (url.contains("photo.php?v=")) {
				int startIndex = url.indexOf("photo.php?v");
				if (startIndex > 0) {
					int endIndex = url.indexOf("=", startIndex);
					if (endIndex > 0) {
						endIndex++;
						int andIndex = url.indexOf("&", endIndex);
						String parameter;
						if (andIndex < 0) {
							parameter = url.substring(endIndex);
						} else {
							parameter = url.substring(endIndex, andIndex);
						}
						// A bare video id is prefixed with its owner from getVideoOwnerId, so
						// "v=77" owned by "88" becomes "88_77". This lookup runs even under the
						// backup strategy, which then returns null anyway.
						if (!parameter.contains("_")) {
							String userId = getVideoOwnerId(parameter);
							if (userId != null) {
								parameter = userId + "_" + parameter;
							}
						}
						if (!useBackupStrategy) {
							postUrl = urlBase + parameter;
						}
					}
				}
			} else if (url.contains("album.php?fbid")) {
				int startIndex = url.indexOf("album.php?fbid");
				if (startIndex > 0) {
					int endIndex = url.indexOf("=", startIndex);
					if (endIndex > 0) {
						endIndex++;
						int andIndex = url.indexOf("&", endIndex);
						String parameter;
						if (andIndex < 0) {
							parameter = url.substring(endIndex);
						} else {
							parameter = url.substring(endIndex, andIndex);
						}
						if (!useBackupStrategy) {
							postUrl = urlBase + parameter;
						}
					}
				}
			} else if (url.contains("/events/")) {
				if (url.split("/events/").length >= 2) {
					String eventObjectId = url.split("/events/")[1];
					String parameter;
					if (eventObjectId.contains("/"))
					{
						String[] parts = eventObjectId.split("/");
						parameter = parts[0];
						if (parts.length > 1) {
							String remainder = parts[1];
							if ((remainder != null) && (remainder.length() > 0))
							{
								eventObjectId = parameter + "_" + remainder;
							} else {
								eventObjectId = parameter;
							}
						} else {
							eventObjectId = parameter;
						}
					} else {
						parameter = eventObjectId;
					}
					if (useBackupStrategy)
					{
						postUrl = urlBase + parameter;
					} else {
						postUrl = urlBase + eventObjectId;
					}
				}
			} else if (url.contains("event.php?eid")) {
				int startIndex = url.indexOf("event.php?eid");
				if (startIndex > 0) {
					int endIndex = url.indexOf("=", startIndex);
					if (endIndex > 0) {
						endIndex++;
						int andIndex = url.indexOf("&", endIndex);
						String parameter;
						if (andIndex < 0) {
							parameter = url.substring(endIndex);
						} else {
							parameter = url.substring(endIndex, andIndex);
						}
						if (!useBackupStrategy) {
							postUrl = urlBase + parameter;
						}
					}
				}
			} else if (((GeneralNotification)notification).getAppId().equals("2356318349")) {
				if (!useBackupStrategy) {
					postUrl = urlBase + notification.getSenderName();
				}
			} else if (notification.getLink().equals("http://www.facebook.com/pokes")) {
				if (!useBackupStrategy) {
					postUrl = urlBase + notification.getSenderName();
				}
			} else {
				String fbUrl = null;
				if (notification.getLink().startsWith("http://www.facebook.com/")) {
					fbUrl = "http://www.facebook.com/";
				} else if (notification.getLink().startsWith("https://www.facebook.com/")) {
					fbUrl = "https://www.facebook.com/";
				} else if (notification.getLink().startsWith("http://m.facebook.com/")) {
					fbUrl = "http://m.facebook.com/";
				} else if (notification.getLink().startsWith("https://m.facebook.com/")) {
					fbUrl = "https://m.facebook.com/";
				} else if (notification.getLink().startsWith("http://touch.facebook.com/")) {
					fbUrl = "http://touch.facebook.com/";
				} else if (notification.getLink().startsWith("https://touch.facebook.com/")) {
					fbUrl = "https://touch.facebook.com/";
				}

				// split treats fbUrl as a pattern, but its dots still match the literal dots, so
				// the link splits at the host prefix.
				if (fbUrl != null) {
					FileLogger.getInstance().log(logTag, "Root of post is " + fbUrl, true);
					String[] parts = notification.getLink().split(fbUrl);
					if ((parts != null) && (parts.length > 1)) {
						String graphPath = parts[1];
						if (!useBackupStrategy) {
							postUrl = urlBase + graphPath;
						}
					}
				}

			}
		}
		else if ((notification instanceof InboxMessageNotification)) {
			if (!useBackupStrategy) {
				postUrl = urlBase + ((InboxMessageNotification)notification).getThreadId();
			}
		}
		else if ((notification instanceof FriendRequestNotification)) {
			if (!useBackupStrategy) {
				postUrl = urlBase + notification.getSenderName();
			}
		}
		else if ((notification instanceof EventNotification))
		{
			String link = notification.getLink();
			if (link == null) {
				if (!useBackupStrategy) {
					postUrl = urlBase + notification.getSenderName();
				}
			} else if (link.contains("/events/")) {
				if (link.split("/events/").length >= 2) {
					String eventObjectId = link.split("/events/")[1];
					String parameter;
					if (eventObjectId.contains("/"))
					{
						String[] parts = eventObjectId.split("/");
						parameter = parts[0];
						if (parts.length > 1) {
							String remainder = parts[1];
							if ((remainder != null) && (remainder.length() > 0))
							{
								eventObjectId = parameter + "_" + remainder;
							} else {
								eventObjectId = parameter;
							}
						} else {
							eventObjectId = parameter;
						}
					} else {
						parameter = eventObjectId;
					}
					if (useBackupStrategy)
					{
						postUrl = urlBase + parameter;
					} else {
						postUrl = urlBase + eventObjectId;
					}
				}
			} else if (link.contains("event.php?eid")) {
				int startIndex = link.indexOf("event.php?eid");
				if (startIndex > 0) {
					int endIndex = link.indexOf("=", startIndex);
					if (endIndex > 0) {
						endIndex++;
						int andIndex = link.indexOf("&", endIndex);
						String parameter;
						if (andIndex < 0) {
							parameter = link.substring(endIndex);
						} else {
							parameter = link.substring(endIndex, andIndex);
						}
						if (!useBackupStrategy) {
							postUrl = urlBase + parameter;
						}
					}
				}
			}
		}
		else if ((notification instanceof SimpleNotification) && (!useBackupStrategy)) {
			postUrl = urlBase + notification.getSenderName();
		}

		// Null whenever no branch produced a path, including every case where the backup strategy
		// has no container.
		return postUrl;
	}

	/**
	 * Loads the Graph object behind a notification as a FacebookPost, or returns null. A non-null
	 * url skips buildPostUrl. While disabled, simple and friend-request notifications are answered
	 * from the cached friend profile, and everything else returns null.
	 */
	public final FacebookPost getPost(String userToken, BaseNotification notification, String url, boolean useBackupStrategy)
	{
		FacebookPost post = null;
		if ((userToken == null) || (notification == null) || (notification.getLink() == null)) {
			return post;
		}
		// A null url is built from the notification; if no path can be built the call ends without
		// a request.
		if (url == null) {
			url = buildPostUrl(notification, useBackupStrategy);
			if (url == null) {
				FileLogger.getInstance().log(logTag, "Couldn't find a Graph API url associated with " + notification.getLink() + " (backup=" + useBackupStrategy + ")", true);
				return post;
			}
		}
		// Only these two types can be served offline, because their object is just the sender's
		// cached id and name.
		if ((!enabled) && (((notification instanceof SimpleNotification)) || ((notification instanceof FriendRequestNotification)))) {
			NotificationDatabase database = NotificationDatabase.peekInstance();
			if (database != null) {
				UserProfile profile = database.getFriend(notification.getSenderName());
				if (profile != null) {
					post = new FacebookPost();
					post.setRequestId(url);
					post.setKind(notification);
					// The JSON is built by hand from the cached profile, and the request id is the
					// URL that would have been fetched, so like and comment calls still have a
					// target.
					post.parseJson("{\"id\": \"" + profile.getId() + "\",\"name\": \"" + profile.getName() + "\"}", false);

					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						FileLogger.getInstance().logException(logTag, e);
					}
					return post;
				}
			}
		}
		// Every other notification type gets null while disabled.
		if (!enabled) {
			return post;
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try
		{
			FileLogger.getInstance().log(logTag, "Getting post " + url, true);
			String requestUrl;
			// A URL like the base plus "/123?fields=source" gets "&access_token=…"; a plain "/123"
			// gets "?access_token=…".
			if (url.contains("?fields")) {
				requestUrl = url + "&access_token=" + userToken;
			} else {
				requestUrl = url + "?access_token=" + userToken;
			}
			HttpGet method = new HttpGet(requestUrl);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			// A body of "false" or one containing an "error" key is rejected without parsing, and
			// post stays null.
			if ((!reply.equalsIgnoreCase("false")) && (!reply.contains("\"error\":"))) {
				FacebookPost loadedPost = new FacebookPost();
				loadedPost.setKind(notification);
				loadedPost.setRequestId(url);
				loadedPost.parseJson(reply, true);
				// Photo posts may come without a source; ask the photo object itself for it
				if ((loadedPost.getType() != null) && (loadedPost.getType().equals("photo")) && (loadedPost.getSource() == null)) {
					FileLogger.getInstance().log(logTag, "Trying missing photo hack...", true);
					// This replaces the link on the caller's notification, so after this call it
					// points at the loaded post's link.
					notification.setLink(loadedPost.getLink());
					String photoUrl = buildPostUrl(notification, useBackupStrategy);
					if (photoUrl == null) {
						FileLogger.getInstance().log(logTag, "Couldn't find a Graph API url associated with " + notification.getLink(), true);
						return loadedPost;
					}
					// photoUrl is assumed to have no query string yet, since "?fields" is
					// appended directly.
					method = new HttpGet(photoUrl + "?fields=source&access_token=" + userToken);
					method.addHeader("Accept-Encoding", "gzip");

					response = client.execute(method);
					header = response.getFirstHeader("Content-Encoding");
					if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
						HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
						response.setEntity(gzipEntity);
					}
					entity = response.getEntity();
					reply = EntityUtils.toString(entity);

					FacebookPost photoPost = new FacebookPost();
					photoPost.setKind(notification);
					photoPost.setRequestId(photoUrl);
					photoPost.parseJson(reply, false);
					// The extra request only adds a source; if it brings none, the first post is
					// returned unchanged.
					if (photoPost.getSource() != null) {
						loadedPost.setSource(photoPost.getSource());
					}
				}
				post = loadedPost;
			}
			else {
				FileLogger.getInstance().log(logTag, "Not cool! Got " + reply + " (backup=" + useBackupStrategy + ")", true);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SocketTimeoutException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return post;

	}

	/**
	 * Returns the raw "data" array of a post's comments, or null when disabled, when id is null,
	 * when data is missing or null, or on a caught failure.
	 */
	public final JSONArray getComments(String id)
	{
		if (!enabled) {
			return null;
		}
		if (id == null) {
			return null;
		}
		FileLogger.getInstance().log(logTag, "Getting comments for post " + id, true);

		// limit=150 asks for at most 150 comments in one page; no further page is requested.
		String url = graphApiUrl + "/" + id + "/comments" + "?limit=150";
		NotificationDatabase database = NotificationDatabase.peekInstance();
		if (database != null) {
			String token = database.getAccessToken();
			if (token != null) {
				url = url + "&access_token=" + token;
			}
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if ((payload.has("data")) && (!payload.isNull("data"))) {
				return payload.getJSONArray("data");
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SecurityException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * Likes the object that getPost loaded. True only when the body is exactly "true"; any other
	 * reply is logged and gives false.
	 */
	public final boolean likePost(String userToken, FacebookPost post) {
		boolean wasLiked = false;
		if ((!enabled) || (userToken == null) || (post == null) || (post.getRequestId() == null)) {
			return wasLiked;
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			// The request id is the full Graph URL kept by getPost, so "/likes" is appended to it
			// directly instead of to graphApiUrl.
			String url = post.getRequestId() + "/likes" + "?access_token=" + userToken;

			HttpPost method = new HttpPost(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			// An exact, case-sensitive match against the text the server returns for success.
			if (reply.equals("true")) {
				wasLiked = true;
			} else {
				FileLogger.getInstance().log(logTag, "Could not like post?", true);
				FileLogger.getInstance().log(logTag, reply, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SecurityException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return wasLiked;
	}

	/**
	 * Removes a like with DELETE on the same "/likes" path; success is judged by the same exact
	 * "true" body.
	 */
	public final boolean unlikePost(String userToken, FacebookPost post) {
		boolean wasUnliked = false;
		if ((!enabled) || (userToken == null) || (post == null) || (post.getRequestId() == null)) {
			return wasUnliked;
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			String url = post.getRequestId() + "/likes" + "?access_token=" + userToken;

			// Content-Length is set to 0 explicitly because this DELETE carries no body.
			HttpDelete method = new HttpDelete(url);
			method.addHeader("Accept-Encoding", "gzip");
			method.setHeader("Content-Length", "0");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			if (reply.equals("true")) {
				wasUnliked = true;
			} else {
				FileLogger.getInstance().log(logTag, "Could not unlike post?", true);
				FileLogger.getInstance().log(logTag, reply, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SecurityException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return wasUnliked;
	}

	/**
	 * The comment's id is used in the Graph path.
	 */
	public final boolean likeComment(String userToken, PostComment comment) {
		boolean wasLiked = false;
		if ((!enabled) || (userToken == null) || (comment == null) || (comment.getId() == null)) {
			return wasLiked;
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			// Unlike likePost, the path here is built from graphApiUrl and the comment id rather
			// than from a stored request URL.
			String url = graphApiUrl + "/" + comment.getId() + "/likes" + "?access_token=" + userToken;

			HttpPost method = new HttpPost(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			if (reply.equals("true")) {
				wasLiked = true;
			} else {
				FileLogger.getInstance().log(logTag, "Could not like comment?", true);
				FileLogger.getInstance().log(logTag, reply, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SecurityException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return wasLiked;
	}

	/**
	 * Posts comment as a "message" form field to the loaded object's comments and returns the new
	 * comment id, or null.
	 */
	public final String commentOnPost(String userToken, FacebookPost post, String comment) {
		String replyId = null;
		if ((!enabled) || (userToken == null) || (post == null) || (post.getRequestId() == null) || (comment == null)) {
			return replyId;
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try {
			// Built on the stored request URL, like likePost.
			String url = post.getRequestId() + "/comments" + "?access_token=" + userToken;

			HttpPost method = new HttpPost(url);
			method.addHeader("Accept-Encoding", "gzip");

			List nameValuePairs = new ArrayList();
			nameValuePairs.add(new BasicNameValuePair("message", comment));
			method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			method.setHeader("ContentType", "application/x-www-form-urlencoded");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if (!payload.has("id")) {
				FileLogger.getInstance().log(logTag, reply, true);
			}
			else {
				replyId = payload.get("id").toString();
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SecurityException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return replyId;
	}

	/**
	 * Text-only form of postToFeed: posts message to the feed of id, or of the account when id is
	 * null, and returns the new post id or null.
	 */
	public final String postMessage(String userToken, String message, String id)
	{
		String postId = null;
		if (!enabled) {
			return postId;
		}
		if ((userToken == null) || (message == null)) {
			return postId;
		}
		String url;
		if (id == null) {
			url = graphApiUrl + "/me/feed?access_token=" + userToken;
		} else {
			url = graphApiUrl + "/" + id + "/feed?access_token=" + userToken;
		}

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));

		try {
			HttpPost post = new HttpPost(url);
			List nameValuePairs = new ArrayList();
			nameValuePairs.add(new BasicNameValuePair("message", message));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			post.setHeader("ContentType", "application/x-www-form-urlencoded");
			post.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(post);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if (payload.has("id")) {
				postId = payload.get("id").toString();
			} else {
				FileLogger.getInstance().log(logTag, reply, true);
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (SecurityException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return postId;
	}

	/**
	 * Checks whether the user appears in an event's list for one RSVP status. True only when some
	 * entry of "data" carries rsvp_status; false when disabled, on a missing argument, an empty
	 * list or a caught failure.
	 */
	public final boolean hasEventRsvp(String userToken, String eventId, String myId, String rsvpStatus) {
		boolean rsvped = false;
		if ((!enabled) || (userToken == null) || (myId == null) || (rsvpStatus == null)) {
			return rsvped;
		}
		// For myId "42", status "attending" and event "7" the path is the base plus
		// "/42/attending/7"; eventId is inserted as given.
		String url = graphApiUrl + "/" + myId + "/" + rsvpStatus + "/" + eventId + "?access_token=" + userToken;

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			
			JSONObject payload = new JSONObject(reply);
			if (payload.has("data")) {
				JSONArray payloadData = payload.getJSONArray("data");
				// An empty array means the user is not in that list, so the method falls through
				// to false.
				if (payloadData.length() > 0) {
					for (int i = 0; i < payloadData.length(); i++) {
						JSONObject data = (JSONObject)payloadData.get(i);
						if (data.has("rsvp_status")) {
							return true;
						}
					}
				}
			}
			else {
				FileLogger.getInstance().log(logTag, reply, true);
			}
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return rsvped;
	}

	/**
	 * Loads one page of posts. The first page is chosen in this order: news feed, inbox, the
	 * user's own feed, then another user's feed. If more pages exist, a last FacebookPost holding
	 * only the next URL is appended; passing its link back as nextUrl loads that page. Null when
	 * nothing was parsed.
	 */
	public final List getFeed(String userToken, String userId, boolean isNewsFeed, boolean loadInbox, String nextUrl) {
		ArrayList posts = null;
		if ((!enabled) || (userToken == null)) {
			return posts;
		}
		if (userId == null) {
			userId = "me";
		}
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try {
			String url = nextUrl;
			// A non-null nextUrl is used as given and all the flags are ignored for choosing the
			// endpoint.
			if (nextUrl == null) {
				if (isNewsFeed) {
					url = graphApiUrl + "/me/home?access_token=" + userToken;
				}
				else if (loadInbox) {
					url = graphApiUrl + "/me/inbox?access_token=" + userToken;
				}
				else if ((userId == null) || (userId.equals("me"))) {
					url = graphApiUrl + "/me/feed?access_token=" + userToken;
				} else {
					url = graphApiUrl + "/" + userId + "/feed?access_token=" + userToken;
				}

			}
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			JSONObject payload = new JSONObject(reply);
			if (payload.has("data")) {
				JSONArray payloadData = payload.getJSONArray("data");
				for (int i = 0; i < payloadData.length(); i++) {
					JSONObject data = (JSONObject)payloadData.get(i);
					FacebookPost post = new FacebookPost();
					// Inbox rows are tagged as inbox notifications with the messages link; every
					// other row is tagged as a general notification.
					if (loadInbox) {
						InboxMessageNotification notification = new InboxMessageNotification();
						notification.setLink("http://www.facebook.com/messages");
						post.setKind(notification);
					} else {
						post.setKind(new GeneralNotification());
					}
					// Inbox threads carry their messages as comments, which the inbox rows show.
					post.parseJson(data.toString(), loadInbox);
					post.getKind().setLink(post.getActionLink());
					if (posts == null) {
						posts = new ArrayList();
					}
					posts.add(post);
				}
				// The paging marker is added only if at least one post was parsed, so an empty
				// page gets neither a list nor a marker.
				if (payload.has("paging")) {
					JSONObject paging = payload.getJSONObject("paging");
					if (paging.has("next")) {
						String urlString = paging.getString("next");
						FacebookPost postForNext = new FacebookPost();
						postForNext.setLink(urlString);
						if (posts != null) {
							posts.add(postForNext);
						}
					}
				}
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return posts;
	}

	/**
	 * Refreshes the stored friend list from the Graph API and returns the database's full list,
	 * not just this reply's entries. While disabled it returns the stored list without a request;
	 * NotificationDatabase must be open, since peekInstance is used without a null check.
	 */
	public final ArrayList getFriends(String userToken) {
		ArrayList friends = null;
		if (!enabled) {
			NotificationDatabase database = NotificationDatabase.peekInstance();
			friends = database.getAllFriends();
			return friends;
		}
		if (userToken == null) {
			return friends;
		}
		NotificationDatabase database = NotificationDatabase.peekInstance();
		// The ETag key is the friends URL without the token, so it survives token changes.
		String etag = database.getEtag(graphApiUrl + "/me/friends");

		FileLogger.getInstance().log(logTag, "ETag for friends list: " + etag, true);

		String nextUrl = graphApiUrl + "/me/friends" + "?access_token=" + userToken;

		long start = System.currentTimeMillis();
		FileLogger.getInstance().log(logTag, "Getting friends list...", true);

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try {
			boolean isFirstApiCall = true;
			while (nextUrl != null) {
				HttpGet method = new HttpGet(nextUrl);
				method.addHeader("Accept-Encoding", "gzip");
				// If-None-Match is sent on the first page only, as in the notification fetches.
				if ((isFirstApiCall) && (etag != null))
				{
					FileLogger.getInstance().log(logTag, "Adding ETag header: " + etag, true);
					method.addHeader("If-None-Match", etag);
				}

				HttpResponse response = client.execute(method);

				// A 304 means the stored list is current; if the stored list turns out empty, the
				// ETag is deleted so the next call downloads everything again.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
					FileLogger.getInstance().log(logTag, response.getStatusLine() + ", still the same friends as before", true);
					friends = NotificationDatabase.peekInstance().getAllFriends();
					if ((friends != null) && (!friends.isEmpty())) {
						return friends;
					}
					FileLogger.getInstance().log(logTag,  "Error retrieving friends list? invalidate the ETag...", true);
					NotificationDatabase.peekInstance().deleteEtag(graphApiUrl + "/me/friends");
					return friends;
				}

				// Saved before the body is read; the check after the loop deletes it again if the
				// database ends up without friends.
				if ((isFirstApiCall) && (response.containsHeader("ETag"))) {
					etag = response.getFirstHeader("ETag").getValue();
					FileLogger.getInstance().log(logTag, "Storing ETag: " + etag, true);
					NotificationDatabase.peekInstance().saveEtag(graphApiUrl + "/me/friends", etag);
				}

				Header header = response.getFirstHeader("Content-Encoding");
				if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
					HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
					response.setEntity(gzipEntity);
				}
				HttpEntity entity = response.getEntity();
				String reply = EntityUtils.toString(entity);
				JSONObject payload = new JSONObject(reply);
				if (payload.has("data")) {
					JSONArray payloadData = payload.getJSONArray("data");

					for (int i = 0; i < payloadData.length(); i++) {
						JSONObject friend = (JSONObject)payloadData.get(i);

						String friendId = null;
						if (friend.has("id")) {
							friendId = friend.getString("id");
						}

						String friendName = null;
						if (friend.has("name")) {
							friendName = friend.getString("name");
						}

						// Each friend is saved as it is parsed; a result below 1 is logged and the
						// loop carries on with the next friend.
						long result = NotificationDatabase.peekInstance().saveFriend(friendId, friendName);
						if (result < 1L) {
							FileLogger.getInstance().log(logTag, "Error updating friend (" + result + "): " + friendId + ", " + friendName, true);
						}
					}

				}

				if (payload.has("paging")) {
					JSONObject paging = payload.getJSONObject("paging");
					if (paging.has("next")) {
						nextUrl = paging.getString("next");
					} else {
						nextUrl = null;
					}
				} else {
					nextUrl = null;
				}
				isFirstApiCall = false;
			}

			long responseTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got complete response (" + (responseTime - start) + "ms)", true);

			long bodyTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got complete body (" + (bodyTime - responseTime) + "ms)", true);

			// The return value is read back from the database after all pages are saved.
			friends = NotificationDatabase.peekInstance().getAllFriends();
			if ((friends == null) || (friends.isEmpty())) {
				FileLogger.getInstance().log(logTag,  "Error retrieving friends list? invalidate the ETag...", true);
				NotificationDatabase.peekInstance().deleteEtag(graphApiUrl + "/me/friends");
			}

		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = NotificationDatabase.peekInstance().getAllFriends();
		} catch (IllegalArgumentException e) {
			friends = NotificationDatabase.peekInstance().getAllFriends();
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = NotificationDatabase.peekInstance().getAllFriends();
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = NotificationDatabase.peekInstance().getAllFriends();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return friends;
	}

	/**
	 * Collects the friends shared with id into new UserProfile objects, following paging. Null
	 * when disabled, on a missing argument, when there are no shared friends, or on any caught
	 * failure, which discards the partial list.
	 */
	public final ArrayList getMutualFriends(String userToken, String id) {
		ArrayList friends = null;
		if (!enabled) {
			return friends;
		}
		if ((id == null) || (userToken == null)) {
			return friends;
		}
		FileLogger.getInstance().log(logTag, "Getting list of mutual friends with " + id, true);

		String nextUrl = graphApiUrl + "/me/mutualfriends/" + id + "?access_token=" + userToken;

		long start = System.currentTimeMillis();

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try {
			// The first id seen; meeting it again means the pages have come back to the start, and
			// collection stops there.
			String firstId = null;
			while (nextUrl != null) {
				HttpGet method = new HttpGet(nextUrl);
				method.addHeader("Accept-Encoding", "gzip");

				HttpResponse response = client.execute(method);
				Header header = response.getFirstHeader("Content-Encoding");
				if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
					HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
					response.setEntity(gzipEntity);
				}
				HttpEntity entity = response.getEntity();
				String reply = EntityUtils.toString(entity);
				JSONObject payload = new JSONObject(reply);
				if (payload.has("data")) {
					JSONArray payloadData = payload.getJSONArray("data");

					for (int i = 0; i < payloadData.length(); i++) {
						JSONObject friend = (JSONObject)payloadData.get(i);

						String friendId = null;
						if (friend.has("id")) {
							friendId = friend.getString("id");
							if (firstId == null) {
								firstId = friendId;
							} else if (friendId.equals(firstId)) {
								// The paging wrapped around to the first friend again
								nextUrl = null;
								break;
							}
						}

						String friendName = null;
						if (friend.has("name")) {
							friendName = friend.getString("name");
						}
						// The profile is built in memory only; unlike getFriends, nothing is
						// written to the database.
						UserProfile profile = new UserProfile(friendId, friendName, UserProfile.TYPE_NONE, UserProfile.FLAG_ON);
						if (friends == null) {
							friends = new ArrayList();
						}
						friends.add(profile);
					}
				}
				// A null nextUrl here, after a wrap-around, stops the loop without reading paging.
				if ((nextUrl != null) && (payload.has("paging"))) {
					JSONObject paging = payload.getJSONObject("paging");
					if (paging.has("next")) {
						nextUrl = paging.getString("next");
					} else {
						nextUrl = null;
					}
				} else {
					nextUrl = null;
				}
			}

			long responseTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got complete response (" + (responseTime - start) + "ms)", true);

			long bodyTime = System.currentTimeMillis();
			FileLogger.getInstance().log(logTag, " -- Got complete body (" + (bodyTime - responseTime) + "ms)", true);

			FileLogger.getInstance().log(logTag, "User and " + id + " have " + (friends == null ? 0 : friends.size()) + " friends in common", true);
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = null;
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = null;
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = null;
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = null;
		} catch (JSONException e) {
			FileLogger.getInstance().logException(logTag, e);
			friends = null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return friends;
	}

	/**
	 * Reads granted permissions, e.g. "email,public_profile," with a trailing comma, and stores
	 * them. When the reply lacks data, the stored token is reset to "updateme" and permissions are
	 * cleared. Listeners get onReauthorizationNeeded when required permissions are missing.
	 */
	public final void checkPermissions(String userToken)
	{
		if (!enabled) {
			return;
		}

		// The token is appended without a null check; a null one becomes the text "null" in the
		// URL.
		String url = graphApiUrl + "/me/permissions?access_token=" + userToken;

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try {
			HttpGet method = new HttpGet(url);
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			FileLogger.getInstance().log(logTag, reply);
			// Set only when the permission data is missing or the stored permissions lack required
			// ones; JSON failures leave it false so listeners are not asked to reauthorize.
			boolean notifyCallbacks;
			try {
				JSONObject payload = new JSONObject(reply);
				notifyCallbacks = false;

				if (!payload.has("data")) {
					FileLogger.getInstance().log(logTag, "No data in the permission check");

					// Reply without "data": the stored token becomes "updateme" and the
					// permissions are cleared, then listeners are notified.
					NotificationDatabase.peekInstance().updateAccountToken("updateme");
					NotificationDatabase.peekInstance().setPermissions("");
					notifyCallbacks = true;
				}
				else {
					JSONArray payloadData = payload.getJSONArray("data");
					StringBuffer permissionList = new StringBuffer();
					for (int i = 0; i < payloadData.length(); i++) {
						JSONObject permission = (JSONObject)payloadData.get(i);
						if (permission != null)
						{
							// isNull is also true for a missing key, so entries without either
							// field are skipped. For entries email/granted and
							// user_friends/declined the list becomes "email,".
							if ((!permission.isNull("permission")) && (!permission.isNull("status")))
							{
								String permissionName = permission.getString("permission");
								String status = permission.getString("status");
								if ((permissionName != null) && (status != null))
								{
									if (status.equals("granted"))
									{
										// Only granted permissions are kept; each name is followed
										// by a comma, the last one included.
										permissionList.append(permissionName + ",");
									}
								}
							}
						}
					}
					FileLogger.getInstance().log(logTag, "All permissions: " + permissionList.toString());

					// The list is stored before hasRequiredPermissions reads it back, so the check
					// sees this reply's permissions.
					NotificationDatabase.peekInstance().setPermissions(permissionList.toString());
					if (!NotificationDatabase.peekInstance().hasRequiredPermissions()) {
						notifyCallbacks = true;
					}
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON is logged and treated as needing no listener
				// call.
				FileLogger.getInstance().logException(logTag, e);
				notifyCallbacks = false;
			}

			if (notifyCallbacks) {
				synchronized (listeners) {
					if (!listeners.isEmpty()) {
						Iterator iterator = listeners.iterator();
						while (iterator.hasNext()) {
							NotificationCallback callback = (NotificationCallback)iterator.next();
							callback.onReauthorizationNeeded();
						}
					}
				}
			}
			else {
				FileLogger.getInstance().log(logTag, "Permissions are all OK");
			}
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Resets the account locally, then asks the Graph API to revoke every permission of the token.
	 * Does nothing when disabled or when the token is null.
	 */
	public final void revokePermissions(String userToken)
	{
		if ((!enabled) || (userToken == null)) {
			return;
		}
		// The local reset happens before the request, so the stored token and permissions are
		// cleared even if the DELETE fails.
		NotificationDatabase.peekInstance().updateAccountToken("updateme");
		NotificationDatabase.peekInstance().setPermissions("");

		String url = graphApiUrl + "/me/permissions?access_token=";

		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.socket.timeout", Integer.valueOf(15000));
		client.getParams().setParameter("http.connection.stalecheck", Boolean.valueOf(true));
		client.getParams().setParameter("http.tcp.nodelay", Boolean.valueOf(true));
		client.getParams().setParameter("http.socket.buffer-size", Integer.valueOf(8192));
		try {
			// Content-Length is set to 0 because the DELETE carries no body; the reply is only
			// logged and its content is not checked.
			HttpDelete method = new HttpDelete(url + userToken);
			method.setHeader("Content-Length", "0");
			method.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader("Content-Encoding");
			if ((header != null) && (header.getValue().equalsIgnoreCase("gzip"))) {
				HttpEntity gzipEntity = new GzipHttpEntity(response.getEntity());
				response.setEntity(gzipEntity);
			}
			HttpEntity entity = response.getEntity();
			String reply = EntityUtils.toString(entity);
			FileLogger.getInstance().log(logTag, reply, true);
		} catch (NullPointerException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (ClientProtocolException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IllegalArgumentException e) {
			FileLogger.getInstance().logException(logTag, e);
		} catch (IOException e) {
			FileLogger.getInstance().logException(logTag, e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
