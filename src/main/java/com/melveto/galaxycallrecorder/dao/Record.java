/*
 * Describes one call recording, either parsed from a file name or built from explicit fields, and
 * turns it into display values: a formatted length, a relative-day group label, a row of objects
 * for a list, and an age check for automatic deletion. findContactId adds a contact id and display
 * name from the device contacts and caches successful lookups in a map shared by all records. It
 * has to run before getObjects for the row to show the contact's name instead of the number.
 */
package com.melveto.galaxycallrecorder.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.melveto.galaxycallrecorder.R;
import com.melveto.galaxycallrecorder.Records;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Record {
    private static final Logger LOG = LoggerFactory.getLogger(Records.class);

    private final static long MILLISECONDS_IN_SECOND = 1000;
    private final static long SECONDS_IN_MINUTE = 60;
    private final static long MINUTES_IN_HOUR = 60;
    private final static long HOURS_IN_DAY = 24;
    /**
     * 86,400,000 ms, declared long so that day spans such as 365 days are computed in long
     * arithmetic.
     */
    private final static long MILLISECONDS_IN_DAY = MINUTES_IN_HOUR * SECONDS_IN_MINUTE * HOURS_IN_DAY * MILLISECONDS_IN_SECOND;

    /**
     * Keyed by phone number and filled only on successful lookups, so numbers with no contact are
     * queried again every time.
     */
    private static final HashMap<String, CachedRecordParts> contactIdsCache = new HashMap<String, CachedRecordParts>();
    private int id;
    private boolean isIncoming;
    private String phone;
    /**
     * Call start in epoch milliseconds, as read back through new Date(getTime()).
     */
    private long time;
    /**
     * Call length in seconds; 0 is displayed as still recording.
     */
    private long length;
    private String absoluteFilePath;
    /**
     * True only after the full constructor or a successful file-name parse.
     */
    private boolean valid;
    private String displayName;

    /**
     * Stays 0 until findContactId finds a matching contact.
     */
    private int contactId;

    public Record(int id, boolean isIncoming, String phone, long time, long length, String absoluteFilePath) {
        this.id = id;
        this.isIncoming = isIncoming;
        setPhone(phone);
        this.time = time;
        this.length = length;
        this.absoluteFilePath = absoluteFilePath;
        valid = true;
    }

    /**
     * Validity depends only on the file name; read isValid afterwards, since the parse result is
     * otherwise dropped.
     */
    public Record(int id, File f) {
        this.id = id;
        read(f);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }

    public String getPhone() {
        return phone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public void setAbsoluteFilePath(String filePath) {
        this.absoluteFilePath = filePath;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Builds [h:]mm:ss, showing hours only when non-zero. For 3725, hrs is 1, min 2 and sec 5,
     * giving "1:02:05"; 65 gives "01:05"; 0 gives the literal "recording".
     */
    public static String getFormattedCallLength(long seconds) {
        String len;
        if (seconds == 0) {
            len = "recording";
        } else {
            int sec = (int) (seconds % 60);
            int min = (int) ((seconds % 3600) / 60);
            int hrs = (int) (seconds / 3600);

            StringBuilder sb = new StringBuilder(10);
            if (hrs > 0) {
                sb.append(hrs);
            }
            if (sb.length() > 0) {
                sb.append(":");
            }
            if (min < 10) {
                sb.append("0");
            }
            sb.append(min);
            // Always true at this point because minutes were just appended, so a colon always
            // precedes the seconds.
            if (sb.length() > 0) {
                sb.append(":");
            }
            if (sec < 10) {
                sb.append("0");
            }
            sb.append(sec);

            len = sb.toString();
        }

        return len;
    }

    /**
     * Row layout: id, 1 or 0 for incoming, contact name (or the phone when none was found),
     * localized start time, formatted length, file path and contact id.
     */
    public Object[] getObjects() {
        String length = getFormattedCallLength(getLength());
        String dispName = displayName != null ? displayName : getPhone();

        return new Object[]{getId(), isIncoming() ? 1 : 0, dispName, new Date(getTime()).toLocaleString(), length, getAbsoluteFilePath(), contactId
        };
    }

    public String getGroup() {
        return getGroup(null);
    }

    /**
     * Both dates are cut to local midnight so that only calendar days count; with a null context
     * the English fallbacks are returned instead of string resources.
     */
    public String getGroup(Context context) {
        Date now = new Date();
        now = new Date(now.getYear(), now.getMonth(), now.getDate());

        Date itemDt = new Date(getTime());
        itemDt = new Date(itemDt.getYear(), itemDt.getMonth(), itemDt.getDate());

        // The whole days between them (rounded, as a day across a DST change is 23 or 25 hours)
        // are read as a local date counted from 1 Jan 1970: year 70, month 0, day 1 mean no time
        // elapsed. So day 1 gives "Today", day 2 "Yesterday", and day 6 (five days back)
        // "1 week ago".
        long days = Math.round((now.getTime() - itemDt.getTime()) / (double) MILLISECONDS_IN_DAY);
        // For example, 14 days gives day 15 and "2 weeks ago", 31 days gives 1 Feb 1970 (month 1)
        // and "1 month ago", and 365 days gives 1 Jan 1971 and "1 year ago".
        Date diff = new Date(70, 0, 1 + (int) days);
        // Year is checked first, then month, then day of month, so the coarsest unit that moved
        // past 1 Jan 1970 picks the label. Days 9 to 29 map to 2, 3 or 4 weeks in steps of seven,
        // and later days of the month are shown as a plain day count.
        return (diff.getYear() > 70) ? //
                diff.getYear() == 71 ? getRes(context, R.string.one_year_ago, "1 year ago") : Integer.toString(diff.getYear() - 70) + " "
                        + getRes(context, R.string.years_ago, "years ago") : //
                (diff.getMonth() > 0) ? //
                        diff.getMonth() == 1 ? getRes(context, R.string.one_month_ago, "1 month ago") : Integer.toString(diff.getMonth()) + " "
                                + getRes(context, R.string.months_ago, "months ago") : //
                        (diff.getDate() > 0) ? //
                                (diff.getDate() == 1 ? getRes(context, R.string.today, "Today") : //
                                        diff.getDate() == 2 ? getRes(context, R.string.yesterday, "Yesterday") : //
                                                diff.getDate() <= 8 ? getRes(context, R.string.one_week_ago, "1 week ago") : //
                                                        diff.getDate() <= 15 ? "2 " + getRes(context, R.string.weeks_ago, "weeks ago") : //
                                                                diff.getDate() <= 22 ? "3 " + getRes(context, R.string.weeks_ago, "weeks ago") : //
                                                                        diff.getDate() <= 29 ? "4 " + getRes(context, R.string.weeks_ago, "weeks ago") : //
                                                                                Integer.toString(diff.getDate()) + " "
                                                                                        + getRes(context, R.string.days_ago, "days ago")) : getRes(context, R.string.today, "Today");
    }

    /**
     * Uses the fallback only when no context is given, which lets getGroup run without resources.
     */
    private String getRes(Context context, int id, String defValue) {
        return context != null ? context.getString(id) : defValue;
    }

    /**
     * Maps the setting id to a fixed number of days: ids 1 to 6 give 7, 14, 31, 62, 93 and 365.
     * Returns true once start time plus that span lies before now, and any other id disables
     * deletion. A call from 10 days ago is due under id 1 but not under id 2.
     */
    public boolean souldFileBeDeletedDueToAge(int selectedMaxAgeId) {
        boolean forDeleting = false;

        Date now = new Date();
        Date recordingDate = new Date(getTime());
        switch (selectedMaxAgeId) {
            case 1: // One week
                Date week = addDaysToDate(recordingDate, 7);
                forDeleting = week.before(now);
                break;
            case 2: // Two weeks
                Date twoWeeks = addDaysToDate(recordingDate, 14);
                forDeleting = twoWeeks.before(now);
                break;
            case 3: // One month
                Date oneMonth = addDaysToDate(recordingDate, 31);
                forDeleting = oneMonth.before(now);
                break;
            case 4: // Two months
                Date twoMonths = addDaysToDate(recordingDate, 62);
                forDeleting = twoMonths.before(now);
                break;
            case 5: // Three months
                Date threeMonths = addDaysToDate(recordingDate, 93);
                forDeleting = threeMonths.before(now);
                break;
            case 6:
                Date oneYear = addDaysToDate(recordingDate, 365);
                forDeleting = oneYear.before(now);
                break;
            default: // No deleting of old records
                break;
        }

        return forDeleting;
    }

    private static Date addDaysToDate(Date date, int days) {
        return new Date(date.getTime() + (days * MILLISECONDS_IN_DAY));
    }

    private boolean read(File f) {
        boolean result = false;

        valid = false;
        String str = f.getName();

        // Expected name: IN_ or OUT_, then phone, start millis and length in seconds joined by
        // underscores, then an extension. For example, IN_123_1000_65.3gp yields phone 123, time
        // 1000 and length 65.
        if (str.startsWith("IN_") || str.startsWith("OUT_")) {
            isIncoming = str.startsWith("IN_");
            // Cuts at the last dot, so only the final extension is removed.
            String postfix = str.substring(0, str.lastIndexOf('.'));
            postfix = isIncoming ? postfix.substring("IN_".length()) : //
                    postfix.substring("OUT_".length());
            // Limit -1 keeps a trailing empty field, so IN_123_1000_.3gp still has three parts and
            // gets length 0. A phone containing an underscore produces more parts, and the file is
            // rejected.
            String[] parts = postfix.split("\\_", -1);
            if (parts != null && parts.length == 3) {
                setPhone(parts[0]);

                try {
                    time = Long.parseLong(parts[1]);
                } catch (NumberFormatException e) {
                    return result;
                }

                if ("".equals(parts[2])) {
                    length = 0;
                } else {
                    try {
                        length = Long.parseLong(parts[2]);
                    } catch (NumberFormatException e) {
                        return result;
                    }
                }

                // Path and validity are set only after every field has parsed; an early return
                // leaves valid false.
                absoluteFilePath = f.getAbsolutePath();
                valid = true;
                result = true;
            }
        }

        return result;
    }

    public boolean findContactId(Context context) {
        boolean result = false;

        // The raw number is the fallback name whenever the lookup finds nothing or fails.
        displayName = phone;
        if (this.phone != null && this.phone.length() != 0) {
            CachedRecordParts cachedContactInfo = contactIdsCache.get(phone);
            if (cachedContactInfo == null) {
                // PhoneLookup matches the URI-encoded number against stored contact numbers and
                // returns the id and display name columns requested below.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(this.phone));
                Cursor cursor = null;

                try {
                    cursor = context.getContentResolver().query(uri, new String[]{
                            ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME
                    }, null, null, null);
                    if (cursor == null) {
                        return result;
                    }

                    // Only the first match is used when several contacts share the number.
                    if (cursor.moveToFirst()) {
                        contactId = cursor.getInt(0);
                        displayName = cursor.getString(1);

                        CachedRecordParts rp = new CachedRecordParts();
                        rp.setPhoneNumber(this.phone);
                        rp.setContactId(contactId);
                        rp.setDisplayName(displayName);
                        contactIdsCache.put(this.phone, rp);

                        result = true;
                    }

                    cursor.close();
                } catch (Exception ex) {
                    LOG.debug("findContactId for " + this.phone + " URI: " + uri, ex);
                }
            } else {
                // A cache hit skips the content resolver entirely and counts as found.
                contactId = cachedContactInfo.getContactId();
                displayName = cachedContactInfo.getDisplayName();
                result = true;
            }
        }

        return result;
    }
}
