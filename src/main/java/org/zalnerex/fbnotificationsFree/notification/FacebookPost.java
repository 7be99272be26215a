/*
 * Turns one JSON object from the Graph API into a serializable post model whose getters feed the
 * notification code. Callers set the kind first, because parseJson takes one of two paths based on
 * it. One path handles a user profile or event object and folds its fields into a readable
 * description. The other handles a post-like object, reading its sender, recipients, text, media,
 * times, likes and comments into separate fields. Fields are only assigned or appended to and
 * never reset, and isParsed reports whether the chosen path finished without a JSON error.
 */
package org.zalnerex.fbnotificationsFree.notification;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

/**
 * The Vector fields stay null until a first entry is added, so callers of getTo, getLikers and
 * getComments must handle null rather than an empty list.
 */
public final class FacebookPost
	implements Serializable
{
	
	/**
	 * Tag passed to every FileLogger call in this class.
	 */
	String logTag = "FbnFreePost";	

	// Was the notification properly parsed?
	private boolean parsed = false;

	// Type of notification
	private BaseNotification kind = null;

	// Request ID
	private String requestId = null;

	// The JSON data sent from the Facebook API
	private String json = null;
		
	// Facebook Graph object ID
	private String postId = null;
	// Link of the "Comment" or "Like" action
	private String actionLink = null;
	
	// Sender
	private PostUser from = null;
	// Recipients
	private Vector to = null;

	// Time info
	private String createdTime = null;
	/**
	 * Like createdTime, this holds the API timestamp reformatted with the default
	 * SimpleDateFormat, or the current time when parsing the value failed.
	 */
	private String updatedTime = null;

	// Message
	private String message = null;
	/**
	 * Set from the "source" key; in the post path it can also replace link when the post is
	 * treated as video.
	 */
	private String source = null;
	/**
	 * Either the "picture" URL from the JSON or, for objects with a "cover_photo" key, a URL built
	 * by FacebookApi.getPictureUrl.
	 */
	private String picture = null;
	private String link = null;
	/**
	 * Title of a post; for event objects it is copied from the sender's name.
	 */
	private String name = null;
	/**
	 * For profile objects, a multi-line summary built in parseJson; otherwise the raw
	 * "description" key.
	 */
	private String description = null;
	private String caption = null;
	/**
	 * Either a plain string or the "name" of a location object.
	 */
	private String location = null;
	private String privacy = null;
	private String icon = null;
	
	// Likes
	private Vector likers = null;
	/**
	 * Taken from likes.count, then overridden by likes.summary.total_count, and finally set to the
	 * number of likers if it is still zero.
	 */
	private int likeCount = 0;
	
	// Comments
	private Vector comments = null;

	// Source application type
	private String type = null;
	/**
	 * Either the id of the "application" object or a fixed id chosen from the type; null when
	 * neither applies.
	 */
	private String applicationId = null;
	
	// Unread notifications
	private int unreadCount = 0;


	public final BaseNotification getKind () {
		return kind;
	}
	/**
	 * Must be called before parseJson, since the kind decides which parsing path is taken; a null
	 * kind takes the profile/event path.
	 */
	public final void setKind (BaseNotification k) {
		kind = k;
	}


	public final String getRequestId () {
		return requestId;
	}
	public final void setRequestId (String id) {
		requestId = id;
	}


	/**
	 * doComments controls whether comments are read at all, including the extra comment request
	 * made when the list is paged. Any JSONException from a missing or mistyped value is logged
	 * and ends parsing early. The fields already set are kept, and parsed stays false.
	 */
	public final void parseJson (String text, boolean doComments)
	{
		// Remember the raw JSON text
		json = text;
		// The raw text is stored even when null; a null text or an "error" object returns before
		// parsed is set.
		if (text == null) return;
 		
		try
		{
			// Create JSON object from text
			JSONObject item = new JSONObject(text);
			
			// Check for possible error
			if (item.has("error")) return;

			// Set info from JSON
 			if (!(kind instanceof GeneralNotification)
 				&&
 				!(kind instanceof EventNotification)
 				&&
 				!(kind instanceof InboxMessageNotification)
 				)
 			{
 				// User profile or event object
 				from = new PostUser(this);
 				// The id always becomes the sender's id. When a username also exists, the pair is
 				// saved as an alias, but the save is skipped if peekInstance returns null.
 				if (item.has("id")) {
 					from.setId(item.getString("id"));
 					if (item.has("username")) {
 						String userId = item.getString("id");
 						String userName = item.getString("username");
 						NotificationDatabase database = NotificationDatabase.peekInstance();
 						if (database != null) {
 							database.saveAlias(userName, userId);
 						}
 					}
 				}
 				if (item.has("name")) {
 					from.setName(item.getString("name"));
 				}
 				if (item.has("link")) {
 					link = item.getString("link");
 				}
 				// An end_time key marks an event object: the sender's id and name become the post
 				// id and title, and a fixed application id is set.
 				if (item.has("end_time")) {
 					// Event
 					FileLogger.getInstance().log(logTag, "Found end_time");
 					type = "event";
 					applicationId = "2344061033";
 					// postId and name are copied from the sender here, so the id and name keys
 					// must be read before this point.
 					postId = from.getId();
 					name = from.getName();
 					if (item.has("description")) {
 						description = item.getString("description");
 					}
 				}
 				else
 				{
 					// Build a profile summary as the description
 					type = "link";
 					description = "";
 					if (item.has("username")) {
 						description += item.getString("username") + "\n";
 					}
 					if (item.has("birthday")) {
 						description += item.getString("birthday") + "\n";
 					}
 					// Location and significant_other are objects here, so only their "name" is
 					// used, and JSON null values are skipped.
 					if (item.has("location") && !item.isNull("location")) {
 						JSONObject place = item.getJSONObject("location");
 						description += place.getString("name") + "\n";
 					}
 					// Example: status S with a partner named P gives the line "S: P"; without a
 					// partner the line is just "S".
 					if (item.has("relationship_status")) {
 						String status = item.getString("relationship_status");
 						if (item.has("significant_other") && !item.isNull("significant_other")) {
 							JSONObject partner = item.getJSONObject("significant_other");
 							description += status + ": " + partner.getString("name") + "\n";
 						}
 						else {
 							description += status + "\n";
 						}
 					}
 					// Each object entry adds one tab-indented line: position and employer give "X
 					// at Y", and either one alone gives just that name. An entry with neither adds
 					// nothing, though the "Work:" heading is still written once for a non-empty
 					// array.
 					if (item.has("work") && !item.isNull("work")) {
 						Object workObj = item.get("work");
 						if (workObj instanceof JSONArray) {
 							JSONArray jobs = (JSONArray)workObj;
 							if (jobs.length() > 0) {
 								description += "Work:\n";
 								for (int w = 0; w < jobs.length(); w++)
 								{
 									Object any = jobs.get(w);
 									if (any != null && any instanceof JSONObject)
 									{
 										JSONObject job = (JSONObject)any;
 										String position = null;
 										if (job.has("position") && !job.isNull("position")) {
 											Object positionObj = job.get("position");
 											if (positionObj instanceof JSONObject && ((JSONObject)positionObj).has("name")) {
 												position = ((JSONObject)positionObj).getString("name");
 											}
 										}
 										String employer = null;
 										if (job.has("employer") && !job.isNull("employer")) {
 											Object employerObj = job.get("employer");
 											if (employerObj instanceof JSONObject && ((JSONObject)employerObj).has("name")) {
 												employer = ((JSONObject)employerObj).getString("name");
 											}
 										}
 										if (position != null && employer != null) {
 											description += "\t" + position + " at " + employer + "\n";
 										}
 										else if (position != null) {
 											description += "\t" + position + "\n";
 										}
 										else if (employer != null) {
 											description += "\t" + employer + "\n";
 										}
 									}
 								}
 							}
 						}
 					}
 					// Education entries follow the same pattern, using degree and school names
 					// under an "Education:" heading.
 					if (item.has("education") && !item.isNull("education")) {
 						Object educationObj = item.get("education");
 						if (educationObj instanceof JSONArray) {
 							JSONArray schools = (JSONArray)educationObj;
 							if (schools.length() > 0) {
 								description += "Education:\n";
 								for (int e = 0; e < schools.length(); e++)
 								{
 									Object any = schools.get(e);
 									if (any != null && any instanceof JSONObject)
 									{
 										JSONObject entry = (JSONObject)any;
 										String degree = null;
 										if (entry.has("degree") && !entry.isNull("degree")) {
 											Object degreeObj = entry.get("degree");
 											if (degreeObj instanceof JSONObject && ((JSONObject)degreeObj).has("name")) {
 												degree = ((JSONObject)degreeObj).getString("name");
 											}
 										}
 										String school = null;
 										if (entry.has("school") && !entry.isNull("school")) {
 											Object schoolObj = entry.get("school");
 											if (schoolObj instanceof JSONObject && ((JSONObject)schoolObj).has("name")) {
 												school = ((JSONObject)schoolObj).getString("name");
 											}
 										}
 										if (degree != null && school != null) {
 											description += "\t" + degree + " at " + school + "\n";
 										}
 										else if (degree != null) {
 											description += "\t" + degree + "\n";
 										}
 										else if (school != null) {
 											description += "\t" + school + "\n";
 										}
 									}
 								}
 							}
 						}
 					}
 					// The bio is added last, wrapped in double quotes.
 					if (item.has("bio")) {
 						description += "\"" + item.getString("bio") + "\"\n";
 					}
 				}

 				// Type
 				if (item.has("type")) {
 					// A "type" key overrides the event or link type set above. The fixed
 					// application id is chosen from it only when the event branch did not already
 					// set one.
 					type = item.getString("type");

 					// Map type to application (if no other application is found)
 					if (applicationId == null) {
 						if (type.equals("photo"))
 						{
 							applicationId = "2305272732";
 						}
 						else if (type.equals("link"))
 						{
 							applicationId = "2309869772";
 						}
 						else if (type.equals("status"))
 						{
 							applicationId = "2719290516";
 						}
 						else if (type.equals("video"))
 						{
 							applicationId = "2392950137";
 						}
 						else if (type.equals("event"))
 						{
 							applicationId = "2344061033";
 						}
 					}
 				}

 				// Reached only when the profile path raised no JSONException.
 				parsed = true;
 			}
 			else
 			{
	 			// postId is read first because the paged comment request further down uses it.
	 			if (item.has("id")) {
	 				postId = item.getString("id");				
	 			}
	 									
	 			// Only actions named "Comment" or "Like" that carry a link are kept; when both
	 			// exist, the later one in the array wins because actionLink is overwritten.
	 			if (item.has("actions")) {
	 				JSONArray actions = item.getJSONArray("actions");
	 				for (int z = 0; z < actions.length(); z++) {
	 					JSONObject one = actions.getJSONObject(z);
	 					if (one != null) {
	 						if (one.has("name")) {
		 						String name = one.getString("name");
		 						if (name != null) {
		 							// Remember actionable link
		 							if (name.equals("Comment") || name.equals("Like")) {
		 								if (one.has("link")) {
		 									actionLink = one.getString("link");
		 								}
		 							}
		 						}
	 						}
	 					}
	 				}
	 			}

	 			// Sender
	 			if (item.has("from"))
	 			{
	 				// A JSON null sender is replaced by a placeholder user named "???", so later
	 				// code still gets a user object.
	 				if (item.isNull("from")) {
						FileLogger.getInstance().log(logTag, "Got a null user as From, using placeholder", true);
						from = new PostUser(this);
						from.setName("???");	 					
	 				}
	 				else
	 				{
		 				JSONObject user = item.getJSONObject("from");
		 				if (user != null) {
							// Temporary user profile
							from = new PostUser(this);
							if (user.has("id")) {
								from.setId(user.getString("id"));
							}
							if (user.has("name")) {
								from.setName(user.getString("name"));
							}
		 				}
	 				}
	 			}

	 			// Owner (if any)
	 			if (item.has("owner"))
	 			{
	 				// Owner is read after from and replaces it, so an object with both keys
	 				// reports the owner as the sender.
	 				if (item.isNull("owner")) {
						FileLogger.getInstance().log(logTag, "Got a null user as Owner, using placeholder", true);
						from = new PostUser(this);
						from.setName("???");	 					
	 				}
	 				else
	 				{
		 				JSONObject user = item.getJSONObject("owner");
		 				if (user != null) {
							// Temporary owner profile
							from = new PostUser(this);
							if (user.has("id")) {
								from.setId(user.getString("id"));
							}
							if (user.has("name")) {
								from.setName(user.getString("name"));
							}
		 				}
	 				}
	 			}
	 									
	 			// Recipient(s)
	 			if (item.has("to") && !item.isNull("to")) {
	 				// Recipients come from to.data; a JSON null or non-object entry is kept as a
	 				// "???" placeholder so that entry is not dropped.
	 				JSONObject tolist = item.getJSONObject("to");
	 				if (tolist.has("data")) {
	 					JSONArray touser = tolist.getJSONArray("data");
	 					if (touser.length() > 0) {
	 						for (int k = 0; k < touser.length(); k++)
	 						{
	 							Object any = touser.get(k);
	 							if (any != null && any instanceof JSONObject)
	 							{
	 								JSONObject user = (JSONObject)any;
		 							// Temporary recipient
		 							PostUser targetUser = new PostUser(this);
		 							if (user.has("id")) {
		 								targetUser.setId(user.getString("id"));
		 							}
		 							if (user.has("name")) {
		 								targetUser.setName(user.getString("name"));
		 							}
		 							if (to == null) {
		 								to = new Vector();
		 							}
		 							
		 							// Handle "To:" similar to "From:" for messages
		 							if (kind instanceof InboxMessageNotification && from == null)
		 							{
		 								// For inbox messages without a sender, the first recipient
		 								// becomes the sender and the rest go into to. Example:
		 								// data [A, B] with no from gives from A and to [B].
		 								from = targetUser;
		 							}
		 							else
		 							{
		 								to.add(targetUser);
		 							}
	 							}
	 							else
	 							{
	 								FileLogger.getInstance().log(logTag, "Got a null user in To list, using placeholder", true);
	 								PostUser targetUser = new PostUser(this);
	 								targetUser.setName("???");
	 								if (to == null) {
	 									to = new Vector();
	 								}
	 								to.add(targetUser);	 								
	 							}
	 						}
	 					}
	 				}
	 			}
	 			// Tags ("with")
	 			if (item.has("tags") && !item.isNull("tags")) {
	 				// Tagged users are appended to the same to list as recipients, with the same
	 				// placeholder rule for non-object entries.
	 				JSONObject taglist = item.getJSONObject("tags");
	 				if (taglist.has("data")) { 					
	 					JSONArray touser = taglist.getJSONArray("data");
	 					if (touser.length() > 0) {
	 						for (int f = 0; f < touser.length(); f++)
	 						{
	 							Object any = touser.get(f);
	 							if (any != null && any instanceof JSONObject)
	 							{
		 							JSONObject user = (JSONObject)any;
		 							// Temporary recipient
		 							PostUser targetUser = new PostUser(this);
		 							if (user.has("id")) {
		 								targetUser.setId(user.getString("id"));
		 							}
		 							if (user.has("name")) {
		 								targetUser.setName(user.getString("name"));
		 							}
		 							if (to == null) {
		 								to = new Vector();
		 							}
		 							to.add(targetUser);
	 							}
	 							else
	 							{
	 								FileLogger.getInstance().log(logTag, "Got a null user in Tags list, using placeholder", true);
	 								PostUser targetUser = new PostUser(this);
	 								targetUser.setName("???");
	 								if (to == null) {
	 									to = new Vector();
	 								}
	 								to.add(targetUser);
	 							}
	 						}
	 					}
	 				}
	 			}
	 			
	 			// Message
	 			if (item.has("story")) {
	 				// story is read before message, so a message overrides a story when both are
	 				// present.
	 				message = item.getString("story");
	 			}
	 			if (item.has("message")) {
	 				message = item.getString("message");
	 			}
	 			if (item.has("link")) {
	 				link = item.getString("link");
	 			}
	 			if (item.has("name")) {
	 				name = item.getString("name");
	 			}
	 			if (item.has("description")) {
	 				description = item.getString("description");
	 			}
	 			if (item.has("source")) {
	 				source = item.getString("source");
	 			}
	 			if (item.has("caption")) {
	 				caption = item.getString("caption");
	 			}

	 			if (item.has("location")) {
	 				// A location that is neither a string nor an object, or an object without a
	 				// name, leaves location unchanged.
	 				Object loc = item.get("location");
	 				if (loc instanceof String) {
	 					location = item.getString("location");
	 				}
	 				else if (loc instanceof JSONObject) {
		 	 			JSONObject place = (JSONObject)loc;
		 	 			if (place.has("name")) {
		 	 				location = place.getString("name");
		 	 			}
	 				}
	 			}
	 			
	 			if (item.has("privacy")) {
	 				privacy = item.getString("privacy");
	 			}
	 			if (item.has("icon")) {
	 				icon = item.getString("icon");
	 			}
	 			if (item.has("source")) {
	 				source = item.getString("source");
	 			}
	 			// end_time marks the post as an event, though a later "type" key or the property
	 			// checks below can still change it.
	 			if (item.has("end_time")) {
	 				// Event
	 				type = "event";
	 			}

	 			
	 			// Application type
	 			if (item.has("application")) {
	 				// When this id equals the id the type mapping below assigns to "video" and a
	 				// source was read, the link is replaced by that source.
	 				Object app = item.get("application");
	 				if (app instanceof JSONObject) {
	 					JSONObject appObject = (JSONObject)app;
	 					if (appObject.has("id")) {
	 						applicationId = appObject.getString("id");
	 						
	 						// Set link as video source
	 						if (applicationId != null && applicationId.equals("2392950137") && source != null) {
	 							FileLogger.getInstance().log(logTag, "Setting video source as link: " + source, true);
		 						link = source;
	 						}
	 					}
	 				}
	 			}
	 			
	 			// Type
	 			if (item.has("type")) {
	 				// The mapping applies only when no application object supplied an id, and for
	 				// video it also makes the source the link. Types other than the five listed
	 				// leave applicationId null.
	 				type = item.getString("type");

	 				// Map type to application (if no other application is found)
	 				if (applicationId == null) {
	 					if (type.equals("photo"))
	 					{
	 						applicationId = "2305272732";
	 					}
	 					else if (type.equals("link"))
	 					{
	 						applicationId = "2309869772";
	 					}
	 					else if (type.equals("status"))
	 					{
	 						applicationId = "2719290516";
	 					}
	 					else if (type.equals("video"))
	 					{
	 						applicationId = "2392950137";

	 						// Set link as video source
	 						if (source != null) {
	 							FileLogger.getInstance().log(logTag, "Setting video source as link: " + source, true);
	 							link = source;
	 						}
	 					}
	 					else if (type.equals("event"))
	 					{
	 						applicationId = "2344061033";
	 					}
	 				}
	 			}	 			
	 			
	 			if (item.has("picture")) {
	 				picture = item.getString("picture");
	 			}

	 			// Types identified by properties
	 			if (item.has("images")) {
	 				// An images key overrides any earlier type, and a cover_photo key below
	 				// overrides it again with album.
	 				type = "photo";
	 			}
	 			if (item.has("cover_photo")) {
	 				type = "album";
	 				
	 				// Picture URL of the cover photo; none while the database is not yet available
 					NotificationDatabase database = NotificationDatabase.peekInstance();
 					// The cover_photo value is passed as an id to getPictureUrl together with the
 					// database's access token.
 					picture = FacebookApi.getInstance().getPictureUrl(database == null ? null : database.getAccessToken(), item.getString("cover_photo"));
	 			}
	 			
	 			// Created
	 			if (item.has("created_time")) {
	 				String timeString = item.getString("created_time");
	 				if (timeString != null) {
	 			        // The "+0000" suffix is stripped and the rest is parsed as UTC. It is then
	 			        // reformatted with the default SimpleDateFormat pattern, locale and time
	 			        // zone, so the stored string is local display text rather than the API
	 			        // format.
	 			        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	 			        f.setTimeZone(TimeZone.getTimeZone("UTC"));

	 			        Date d;
						try {
							// parse format is UTC without the offset "+0000".
							d = f.parse(timeString.replace("+0000", ""));				
							createdTime = new SimpleDateFormat().format(d.getTime());
						} catch (ParseException e) {
							// Failed to parse, just use current time
							createdTime = new SimpleDateFormat().format(new Date());
							FileLogger.getInstance().logException(logTag, e);
						}						
	 				}
	 			}
	 			// updated_time is handled exactly like created_time, with the same fallback to the
	 			// current time.
	 			if (item.has("updated_time")) {
	 				String timeString = item.getString("updated_time");
	 				if (timeString != null) {
	 			        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	 			        f.setTimeZone(TimeZone.getTimeZone("UTC"));

	 			        Date d;
						try {
							// parse format is UTC without the offset "+0000".
							d = f.parse(timeString.replace("+0000", ""));				
							updatedTime = new SimpleDateFormat().format(d.getTime());
						} catch (ParseException e) {
							// Failed to parse, just use current time
							updatedTime = new SimpleDateFormat().format(new Date());
							FileLogger.getInstance().logException(logTag, e);
						}
	 				}
	 			}
	 			
	 			if (item.has("unread") && !item.isNull("unread")) {
	 				// A value that getInt cannot read as a number throws, which ends parsing
	 				// through the outer catch.
	 				unreadCount = item.getInt("unread");
	 			}
	 			
	 			// Likes
	 			if (item.has("likes")) {
	 				Object likesObj = item.get("likes");
	 				
	 				// A likes value that is not an object is ignored, leaving likeCount 0 and
	 				// likers null.
	 				if (likesObj instanceof JSONObject)
	 				{
		 				JSONObject likeList = (JSONObject)likesObj;
		 				if (likeList.has("count") && !likeList.isNull("count")) {
		 					likeCount = likeList.getInt("count");
		 				}
		 				if (likeList.has("summary") && !likeList.isNull("summary")) {
		 					// A summary that cannot be read is only logged here, so the data list
		 					// below is still processed.
		 					try {
		 						// Summary contains 'total_count'
		 						JSONObject likeSummary = likeList.getJSONObject("summary");
		 						if (likeSummary.has("total_count") && !likeSummary.isNull("total_count")) {
		 							likeCount = likeSummary.getInt("total_count");
		 						}
		 					}
		 					catch (org.json.JSONException ex) {
		 						FileLogger.getInstance().logException(logTag, ex);		 				
		 					}
		 				}
		 				if (likeList.has("data")) {
			 				// Each data entry becomes a liker; non-object entries are kept as
			 				// "???" placeholders.
			 				JSONArray users = likeList.getJSONArray("data");
			 				if (users.length() > 0) {
			 					for (int p = 0; p < users.length(); p++)
			 					{
			 						Object object = users.get(p);
			 						if (object != null && object instanceof JSONObject)
			 						{
			 							JSONObject user = (JSONObject)object;
			 							// Temporary liker
			 							PostUser liker = new PostUser(this);
			 							if (user.has("id")) {
			 								liker.setId(user.getString("id"));
			 							}
			 							if (user.has("name")) {
			 								liker.setName(user.getString("name"));
			 							}
			 							if (likers == null) {
			 								likers = new Vector();
			 							}
			 							likers.add(liker);
			 						}
			 						else
			 						{
			 							FileLogger.getInstance().log(logTag, "Got a null user in Likes list, using placeholder", true);
			 							PostUser targetUser = new PostUser(this);
			 							targetUser.setName("???");
			 							if (likers == null) {
			 								likers = new Vector();
			 							}
			 							likers.add(targetUser);
			 						}
			 					}
			 				}
		 				}

		 				// Fallback count: with no count or total_count, three entries in data give
		 				// a likeCount of 3.
		 				if (likeCount == 0 && likers != null) {
		 					likeCount = likers.size();
		 				}
	 				} // if (likesObj instanceof JSONObject)
	 			}
	 			
	 			// Fetch comments for the post
	 			if (item.has("comments") && doComments) {
	 				// The comments value must be an object; anything else makes getJSONObject
	 				// throw and parsing stops before parsed is set.
	 				JSONObject theComments = item.getJSONObject("comments");
	 				JSONArray commentItems = null;
	 				// When paging has a next link, all comments are requested again by postId
	 				// instead of using the embedded first page; a null result falls back to the
	 				// embedded data.
	 				if (theComments.has("paging")) {
	 					FileLogger.getInstance().log(logTag, "Any paging?", true);
	 					JSONObject paging = theComments.getJSONObject("paging");
	 					if (paging.has("next")) {
	 						FileLogger.getInstance().log(logTag, " -- Getting more comments...", true);
	 						commentItems = FacebookApi.getInstance().getComments(postId);
	 						if (commentItems == null) {
	 							FileLogger.getInstance().log(logTag, " -- -- Request failed? using the comments we have...", true);
	 						}
	 						else {
	 							FileLogger.getInstance().log(logTag, " -- -- Found " + commentItems.length() + " comments", true);
	 						}
	 					}
	 				}
	 				
	 				// If no paging info found (or any paging info not handled above), use comments already embedded  
	 				if (commentItems == null && theComments.has("data")) {	 				
		 				commentItems = theComments.getJSONArray("data");
	 				}
	 				
	 				// Anything found?
	 				if (commentItems != null && commentItems.length() > 0) {
		 				for (int q = 0; q < commentItems.length(); q++)
		 				{
		 					JSONObject anItem = (JSONObject)commentItems.get(q);
		 					if (anItem != null) {
		 						// Add to comments
		 						PostComment comment = new PostComment(this);
		 						if (anItem.has("id")) {
		 							comment.setId(anItem.getString("id"));
		 						}

		 						if (anItem.has("from")) {
		 							Object obj = anItem.get("from");
		 							
		 							if (obj != null && obj instanceof JSONObject) {
		 								JSONObject from = (JSONObject)obj;	 							
			 							if (from != null) {
			 								// Temporary user profile
			 								PostUser targetUser = new PostUser(this);
			 								if (from.has("id")) {
			 									targetUser.setId(from.getString("id"));
			 								}
			 								if (from.has("name")) {
			 									targetUser.setName(from.getString("name"));
			 								}
			 								comment.setSender(targetUser);
			 							}
		 							}
		 							else
		 							{
		 								FileLogger.getInstance().log(logTag, "Got a null user in From list, using placeholder", true);
		 								PostUser targetUser = new PostUser(this);
		 								targetUser.setName("???");
		 								comment.setSender(targetUser);
		 							}
		 						}
		 						if (anItem.has("message")) {
		 							comment.setMessage(anItem.getString("message"));
		 						}
		 						if (anItem.has("created_time")) {
		 							// The comment time is kept as the raw API string, unlike the
		 							// post's reformatted created time.
		 							comment.setTime(anItem.getString("created_time"));
		 						}
		 						if (anItem.has("likes")) {
		 							// Here likes is read as a plain number, not as the object form
		 							// used for the post itself.
		 							comment.setLikeCount(anItem.getInt("likes"));
		 						}

		 						if (comments == null) {
		 							comments = new Vector();
		 						}
		 						comments.add(comment);
		 					}
		 				}
	 				}
	 			}

	 			// Reached only when every step of the post path finished without a JSONException.
	 			parsed = true;
 			}
		}
		catch (org.json.JSONException ex)
		{
			FileLogger.getInstance().logException(logTag, ex);
		}
	} // parseJson
	
	/**
	 * False after null text, an error object, or a JSON exception during parsing.
	 */
	public final boolean isParsed () {
		return parsed;
	}

	public final String getPostId () {
		return postId;
	}

	public final String getActionLink () {
		return actionLink;
	}
	
	public final PostUser getFrom () {
		return from;
	}
	
	/**
	 * Null when the post had no recipients or tags.
	 */
	public final Vector getTo () {
		return to;
	}

	public final String getCreatedTime () {
		return createdTime;
	}
	
	public final String getUpdatedTime () {
		return updatedTime;
	}
	
	public final String getMessage () {
		return message;
	}
	
	public final String getLink () {
		return link;
	}
	public final void setLink (String link) {
		this.link = link;
	}
	
	public final String getName () {
		return name;
	}
	
	public final String getDescription () {
		return description;
	}
	
	public final String getSource () {
		return source;
	}
	public final void setSource (String source) {
		this.source = source;
	}

	public final String getPicture () {
		return picture;
	}
	
	public final String getCaption () {
		return caption;
	}
	
	public final String getLocation () {
		return location;
	}
	
	public final String getType () {
		return type;
	}
	
	public final String getApplicationId () {
		return applicationId;
	}
	
	public final Vector getLikers () {
		return likers;
	}
	
	public final int getLikeCount () {
		return likeCount;
	}
	
	/**
	 * Null unless doComments was true and at least one comment entry was read.
	 */
	public final Vector getComments () {
		return comments;
	}
	
	
	@Override
	public final String toString ()
	{
		// Builds a multi-line log dump: the id with the kind's class and the sender come first.
		// Each optional field follows only when non-null, then recipients, likers, and comments
		// with their own likers.
		StringBuffer buffer = new StringBuffer();

		// A missing kind or sender prints "???" instead.
		buffer.append("ID:          " + postId + " (" + (kind == null ? "???" : kind.getClass()) + ")\n");
		buffer.append("From:        " + (from == null ? "???" : from.getName() + " (" + from.getId() + ")") + "\n");
		
		if (to != null && !to.isEmpty()) {
			buffer.append("To:\n");			
			for (Iterator i = to.iterator(); i.hasNext(); ) {
				PostUser user = (PostUser)i.next();
				buffer.append("  -- " + user.getName() + " (" + user.getId() + ")\n");
			}
		}

		if (createdTime != null) {
			buffer.append("Created:     " + createdTime + "\n");
		}

		if (updatedTime != null) {
			buffer.append("Updated:     " + updatedTime + "\n");
		}

		if (message != null) {
			buffer.append("  -- Message:     " + message + "\n");
		}
		if (source != null) {
			buffer.append("  -- Source:      " + source + "\n");
		}
		if (picture != null) {
			buffer.append("  -- Picture      " + picture + "\n");
		}
		if (link != null) {
			buffer.append("  -- Link:        " + link + "\n");
		}
		if (name != null) {
			buffer.append("  -- Name:        " + name + "\n");
		}
		if (caption != null) {
			buffer.append("  -- Caption:     " + caption + "\n");
		}
		if (icon != null) {
			buffer.append("  -- Icon:        " + icon + "\n");
		}
		if (description != null) {
			buffer.append("  -- Description: " + description + "\n");
		}
		if (location != null) {
			buffer.append("  -- Location:    " + location + "\n");
		}
		if (privacy != null) {
			buffer.append("  -- Privacy:     " + privacy + "\n");
		}

		if (likers != null && !likers.isEmpty()) {
			buffer.append("Likes:\n");			
			for (Iterator i = likers.iterator(); i.hasNext(); ) {
				PostUser user = (PostUser)i.next();
				buffer.append("  -- " + user.getName() + " (" + user.getId() + ")\n");
			}
		}
		
		if (comments != null && !comments.isEmpty()) {
			buffer.append("Comments:\n");			
			for (Iterator i = comments.iterator(); i.hasNext(); ) {
				PostComment comment = (PostComment)i.next();
				buffer.append("  -- ID:      " + comment.getId() + "\n");
				buffer.append("  -- From:    " + (comment.getSender() == null ? "???" : comment.getSender().getName() + " (" + comment.getSender().getId() + ")") + "\n");
				buffer.append("  -- Created: " + comment.getTime() + "\n");
				buffer.append("  -- -- Message: " + comment.getMessage() + "\n");
				buffer.append("  -- -- Likes:   " + comment.getLikeCount() + "\n");

				// Comment likers are listed only when the comment has a non-empty liker list.
				if (comment.getLikers() != null &&!comment.getLikers().isEmpty()) {
					buffer.append("  -- -- Likes:\n");			
					for (Iterator likerIt = comment.getLikers().iterator(); likerIt.hasNext(); ) {
						PostUser liker = (PostUser)likerIt.next();
						buffer.append("  -- -- -- " + liker.getName() + " (" + liker.getId() + ")\n");
					}
				}
			}
		}
		return buffer.toString();
	}
}
