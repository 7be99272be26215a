/*
 * Holds one user entry: id, name, type, status and a read flag, plus a square profile picture URL
 * built from the id at construction. Only the read flag can change afterwards, through setRead.
 */
package org.zalnerex.fbnotificationsFree.notification;

public final class UserProfile
{
    public static int TYPE_NONE;
    public static int STATUS_UNREAD;
    public static int STATUS_PENDING;
    public static int STATUS_DONE;
    public static int ERROR_CODE;
    public static int INVALID_CODE;
    public static int FLAG_OFF;
    public static int FLAG_ON;
    private String id;
    private String name;
    private String pictureUrl;
    private int type;
    private int status;
    private boolean read;

    static
    {
        TYPE_NONE = 0;
        STATUS_UNREAD = 1;
        STATUS_PENDING = 2;
        STATUS_DONE = 3;
        ERROR_CODE = -2;
        INVALID_CODE = -1;
        FLAG_OFF = 0;
        FLAG_ON = 1;
    }

    private UserProfile()
    {
        id = null;
        name = null;
        pictureUrl = null;
        type = UserProfile.TYPE_NONE;
        status = UserProfile.TYPE_NONE;
        read = false;
    }

    /**
     * utype and ustatus are stored as given, with no check against the constants above.
     */
    public UserProfile(String uid, String uname, int utype, int ustatus)
    {
        this.id = null;
        this.name = null;
        this.pictureUrl = null;
        this.type = TYPE_NONE;
        this.status = TYPE_NONE;
        this.read = false;
        this.id = uid;
        // A null id gives a null picture URL; otherwise the id goes into the picture path, so id
        // 42 yields a URL ending in /42/picture?type=square.
        if (uid == null)
        {
            this.pictureUrl = null;
        } else
        {
            String url;
            url = "http://graph.facebook.com/" + uid + "/picture?type=square";
            this.pictureUrl = url;
        }
        this.name = uname;
        this.type = utype;
        this.status = ustatus;
    }

    public final String getId()
    {
        return this.id;
    }

    public final String getName()
    {
        return this.name;
    }

    public final String getPictureUrl()
    {
        return this.pictureUrl;
    }

    public final boolean isRead()
    {
        return this.read;
    }

    public final void setRead(boolean r)
    {
        this.read = r;
    }
}
