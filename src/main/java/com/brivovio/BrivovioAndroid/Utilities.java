/*
 * Static helpers for formatting durations, counts, relative dates and ISO timestamps, for
 * title-casing text, MIME lookup, optional profanity censoring, sharing a transcription link, and
 * toasting server error messages. The nested AvatarPicker runs a permission-gated image pick:
 * onClick either launches the picker or asks for storage read access. The hosting activity must
 * forward its permission result to AvatarPicker.onRequestPermissionsResult, which then launches
 * the picker, and pass the picked-image result to getFilePath.
 */
package com.brivovio.BrivovioAndroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.responses.ErrorMessageResponse;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class Utilities {
    /**
     * Both parts are truncated, not rounded, and minutes are not padded or rolled into hours:
     * 125.7 gives 2 minutes and (int)5.7 = 5, so "2:05", while 3725 gives "62:05".
     */
    public static String formatSeconds(Double seconds) {
        int minutes = (int) (seconds / 60);
        int remainingSeconds = (int)(seconds - minutes * 60);
        return String.format("%01d:%02d", minutes, remainingSeconds);
    }

    /***
     * Convert a given integer to a descriptive string, such that 12,000 turns into "12k"
     * @param n - The integer to descriptivize
     * @return the descriptive string
     */
    public static String intToDescriptiveString(@NonNull Integer n){
        // Values below 10,000 are returned in full, so 9999 stays "9999" rather than "9k".
        if(n < 10000){
            return String.valueOf(n);
        } else if(n < 1000000){
            // Integer division truncates, so 12,345 becomes "12k" and 999,999 becomes "999k".
            n = ((int)(float)n) / 1000;
            return String.valueOf(n) + "k";
        } else {
            // Millions also truncate: 2,500,000 gives "2m".
            n = ((int)(float)n) / 1000000;
            return String.valueOf(n) + "m";
        }
    }

    // Convert a Date from the last 31 days to a descriptive String, such
    // as "2 days ago" or "3 seconds ago". If the Date is older than
    // 31 days, return it in MM/dd/yy format
    public static String dateToDescriptiveString(Date postedDate){

        // A postedDate in the future makes diff negative, every unit zero or less, and the result
        // falls through to "1 second ago".
        Date currentDate = new Date();
        // diff of currentDate - postedDate in milliseconds
        long diff = currentDate.getTime() - postedDate.getTime();

        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
        // Weeks are whole 7-day blocks, so 10 days gives 1 week and 31 days gives 4 weeks.
        long diffWeeks = diffDays / 7;

        String datePosted = null;

        // Checks run from the largest unit down, so only the largest nonzero unit is reported;
        // only gaps of 32 days or more switch to an absolute date.
        if(diffDays > 31){
            // SimpleDateFormat here uses the device's default time zone and locale.
            datePosted = new SimpleDateFormat("MM/dd/yy").format(postedDate);
        } else if(diffWeeks > 0){
            datePosted = humanReadableDateFormatter(diffWeeks, "week");
        } else if(diffDays > 0){
            datePosted = humanReadableDateFormatter(diffDays, "day");
        } else if (diffHours > 0){
            datePosted = humanReadableDateFormatter(diffHours, "hour");
        } else if(diffMinutes > 0){
            datePosted = humanReadableDateFormatter(diffMinutes, "minute");
        } else if(diffSeconds > 0) {
            datePosted = humanReadableDateFormatter(diffSeconds, "second");
        } else{
            // Reached for gaps under one second and for future dates.
            datePosted = "1 second ago";
        }

        return datePosted;
    }

    // Same as dateToDescriptiveString, except that it uses very short units such as "2d" or "3h"
    public static String dateToShortDescriptiveString(Date postedDate){
        Date currentDate = new Date();
        // diff of currentDate - postedDate in milliseconds
        long diff = currentDate.getTime() - postedDate.getTime();

        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
        // A year is a flat 365 days, so 400 days gives "1y" and 364 days gives "364d".
        long diffYears = diffDays / 365;
        long diffHours = TimeUnit.MILLISECONDS.toHours(diff);

        String datePosted = null;

        if(diffYears > 0){
            datePosted = String.valueOf(diffYears) + "y";
        } else if(diffDays > 0){
            datePosted = String.valueOf(diffDays) + "d";
        } else if(diffHours > 0){
            datePosted = String.valueOf(diffHours) + "h";
        } else {
            // Anything under an hour, including future dates, shows "Now"; there is no minute
            // unit.
            datePosted = "Now";
        }
        return datePosted;
    }

    private static String humanReadableDateFormatter(long number, String units){
        StringBuilder dateFormatter = new StringBuilder();
        dateFormatter.append(number);
        dateFormatter.append(' ');
        dateFormatter.append(units);
        // Only counts above one are pluralized: 1 gives "1 week ago", 3 gives "3 weeks ago".
        if(number > 1){
            dateFormatter.append("s ago");
        } else {
            dateFormatter.append(" ago");
        }

        return dateFormatter.toString();
    }

    public static Date dateFromISO8601String(String ISO8601String){
        // Null or empty input gives null instead of throwing.
        if(ISO8601String == null || ISO8601String.isEmpty())return null;

        SimpleDateFormat parser;
        // Parse the time as UTC
        parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Without the UTC zone the literal 'Z' would be read as local time and the result shifted
        // by the device offset.
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Replace the last four characters with a "Z" to match the parser's pattern
        String trimmedDate = ISO8601String.substring(0, ISO8601String.length()-4);
        // The parser expects exactly three fractional digits, so input with six, such as
        // ".123456Z", has "456Z" dropped and "Z" appended to give ".123Z". Input shorter than four
        // characters throws StringIndexOutOfBoundsException at the substring call.
        ISO8601String = trimmedDate + "Z";

        Date parsedDate = null;
        try {
            // A string that does not match the pattern throws ParseException, which leaves
            // parsedDate null.
            parsedDate = parser.parse(ISO8601String);
        } catch (ParseException e) {
            // Unparseable dates yield null
        }
        return parsedDate;
    }

    public static String toDisplayCase(String s) {
        final String ACTIONABLE_DELIMITERS = " '-/(";

        StringBuilder sb = new StringBuilder();
        boolean capNext = true;

        // Each character is upper-cased if it follows a delimiter or opens the string, otherwise
        // lower-cased: "o'NEIL-smith" becomes "O'Neil-Smith".
        for (char c : s.toCharArray()) {
            c = capNext ? Character.toUpperCase(c) : Character.toLowerCase(c);
            sb.append(c);
            // Delimiters are checked after case conversion; they have no case, so the check is
            // unaffected.
            capNext = (ACTIONABLE_DELIMITERS.indexOf(c) >= 0);
        }
        return sb.toString();
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // Returns null when the extension has no registered MIME type.
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String censorProfanity(String commentStr){

        // The filter is on unless the user has turned it off, because the default is true.
        boolean isFilterOn = SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.Key.PROFANITY_FILTER_ON, true);
        if(isFilterOn){
            Context context = BrivovioApplication.getInstance().getApplicationContext();

            String badWordsRegex = context.getString(R.string.profanity_regex_string);
            String badWordsCensored = context.getString(R.string.profanity_replacement_string);

            // Both the pattern and the replacement come from string resources, so the word list
            // changes without code changes; replaceAll treats the replacement as a regex
            // replacement string.
            return commentStr.replaceAll(badWordsRegex, badWordsCensored);
        }

        return commentStr;
    }

    public static Integer intZeroIfNull(Integer i){
        return i != null ? i : 0;
    }

    public static void shareSong(InstrumentTranscription itObj, Context context) {

        //Logging Firebase Analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The transcription ID must be set; a null ID throws before anything is logged or shared.
        String itStr = itObj.instrumentTranscriptionID.toString();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itStr);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, InstrumentTranscription.FIREBASE_CONTENT_TYPE);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The link is server_root followed by "instrumenttranscription/<id>/"; %d requires the ID
        // to be an integral type.
        String transcriptionViewURL =
                String.format("%s%s/%d/", context.getString(R.string.server_root), "instrumenttranscription", itObj.instrumentTranscriptionID);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s\n%s", context.getString(R.string.itdetail_share_msg), transcriptionViewURL));
        sendIntent.setType("text/plain");
        // The plain-text send intent is started directly on the given context.
        context.startActivity(sendIntent);
    }

    public static void printErrorMessage(Context context, Response response) {
        // Print the error message, if possible
        Converter<ResponseBody, ErrorMessageResponse> errorConverter =
                FretservAPI.getRetrofitInstance().responseBodyConverter(ErrorMessageResponse.class, ErrorMessageResponse.class.getAnnotations());
        ErrorMessageResponse errorResponse;
        try {
            errorResponse = errorConverter.convert(response.errorBody());
            // A missing or empty server message falls back to the generic connection error.
            if (errorResponse != null && !errorResponse.msg.isEmpty()) {
                Toast.makeText(context, errorResponse.msg, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.conn_err, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            // A body that cannot be read or converted also gets the generic connection error.
            Toast.makeText(context, R.string.conn_err, Toast.LENGTH_LONG).show();
        }
    }

    // These utilities are for selecting an avatar from the user directories
    public static class AvatarPicker {
        /**
         * Request code for the image picker; the activity's onActivityResult must match it before
         * calling getFilePath.
         */
        public final static int IMAGE_SELECTED_RESULT = 1;
        /**
         * Request code that onRequestPermissionsResult matches before acting.
         */
        public final static int SELECT_AVATAR_PERMISSIONS = 2;

        public static void onClick(Activity activity) {
            if(checkPermission(activity)){
                selectAvatar(activity);
            } else {
                requestPermission(activity);
            }
        }

        public static void onRequestPermissionsResult(
                @NonNull Activity activity, int requestCode,
                @NonNull String[] permissions,
                @NonNull int[] grantResults) {

            switch (requestCode) {
                case SELECT_AVATAR_PERMISSIONS:
                    // An empty grantResults array, as when the request is interrupted, does
                    // nothing, so the user can tap again.
                    if (grantResults.length > 0) {
                        // Only one permission is requested, so index 0 is its result.
                        boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                        if (readAccepted) {
                            selectAvatar(activity);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.reset_img_permissions), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }

        public static String getFilePath(Activity activity, Intent data){
            Uri uri = data.getData();
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            // Without a content provider row there is no DATA column to read, so the raw URI path
            // is used.
            if (cursor == null) { // No content provider row, fall back to the URI path
                return uri.getPath();
            } else {
                cursor.moveToFirst();
                // Reads the file-system path column from the first row of the query result.
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(idx);
                cursor.close();
                return path;
            }
        }

        private static void selectAvatar(Activity activity){
            Intent intentPickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intentPickPhoto.setType("image/*");
            // Limits the picker to images already stored on the device.
            intentPickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            activity.startActivityForResult(intentPickPhoto, IMAGE_SELECTED_RESULT);
        }


        private static void requestPermission(Activity activity){

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    SELECT_AVATAR_PERMISSIONS);
        }

        //Returns a boolean of whether the permission was allowed
        private static boolean checkPermission(Activity activity){
            // Checked against the application context; the result is the same as for the activity.
            int result = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE
            );
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }
}
