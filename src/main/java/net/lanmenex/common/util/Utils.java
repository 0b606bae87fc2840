/*
 * Static Android helpers for calendar-day comparisons, zero-padded day and month strings, Base64
 * conversion of images and content URIs, bitmap scaling and EXIF rotation, file naming, storage
 * and sharing URIs, PDF first-page thumbnails, memo read state and name display. Most methods
 * stand alone, but a few call each other: saveFile writes into getDocumentDir, isDateInThePast and
 * isTimeInThePast fall back to the private compareDates below API 26, imageOrientationValidator
 * calls rotateImage, and openFileIntent builds on getUri. The two Base64 encoders use different
 * flags, and getBitmapFromBase64 retries several flags so it can read either form. Apart from
 * constants the class holds no state, and verifyWebLocationTimeVsDeviceSettings runs on a
 * background thread and only logs its outcome.
 */
package net.lanmenex.common.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;

/**
 * Every member is static except the private instance method openFileIntent.
 */
public class Utils {


    /**
     * The fully qualified class name is the log tag; it is longer than the 23-character limit the
     * LongLogTag lint checks, which is why several methods suppress that warning.
     */
    private static final String LOG_TAG = Utils.class.getName();

    /**
     * 24-hour pattern, so 14:05 prints as 14:05; getDefaultTimeFormat returns it unless the device
     * uses a 12-hour clock.
     */
    private static final String DEFAULT_TIME_FORMAT = "HH:mm";

    /**
     * 12-hour pattern with no leading hour zero and an AM/PM marker, so 14:05 prints as 2:05 PM in
     * an English locale.
     */
    private static final String AM_PM_TIME_FORMAT = "h:mm a";

    /**
     * Page fetched by verifyWebLocationTimeVsDeviceSettings; its text is searched for the device's
     * current clock reading.
     */
    private static final String LOCAL_TIME_URL = "https://www.google.com/search?q=time";

    /**
     * Compares year, month and day-of-month, each calendar read in its own time zone; a null
     * argument raises NullPointerException, which is caught so the result is false.
     */
    public static boolean areSameDay(final Calendar cal1, final Calendar cal2) { // NOSONAR
        try {
            return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                    && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Zero-pads the day of month to two digits, so day 5 gives "05" and day 12 gives "12".
     */
    public static String dayNumberServerFormat(final Calendar calendar) {
        int dayNumber = calendar.get(Calendar.DAY_OF_MONTH);
        if (dayNumber < 10) {
            return "0" + dayNumber;
        } else {
            return "" + dayNumber;
        }
    }

    /**
     * Encodes as PNG with the URL-safe Base64 alphabet, which uses - and _ in place of + and /;
     * getBase64FromUri uses the standard alphabet with NO_WRAP instead.
     */
    public static String getBase64FromBitmap(final Bitmap bitmap) {
        return getBase64FromBitmap(bitmap, Base64.URL_SAFE);
    }

    /**
     * Reads the whole stream behind the URI into memory and returns it as standard Base64 without
     * line breaks, logging the full string at debug level. A URI that can't be opened throws
     * FileNotFoundException, an IOException, so the result is null; other runtime exceptions reach
     * the caller after the finally block runs.
     */
    @SuppressLint("LongLogTag")
    public static String getBase64FromUri(Context context, Uri uri) { //NOSONAR
        ByteArrayOutputStream out = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            out = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            // read returns -1 only at end of stream and may fill less than the 1024-byte buffer,
            // so only the first len bytes of each chunk are written.
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            String base64Representation = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            Log.d(LOG_TAG, "bitmap to string : " + base64Representation);
            return base64Representation;
        } catch (IOException e) {
            Log.e(LOG_TAG, "uri to string : " + uri + " ex: " + e);
            return null;
        } finally {
            // Close failures are swallowed so they can't replace the method's result or exception.
            try {
                out.close();
                if (inputStream != null) {
                    inputStream.close();

                }
            } catch (Exception e) {
                // silent leak in case of stream not closed
            }
        }
    }

    /**
     * Decodes with opt first, then on failure tries URL_SAFE, NO_WRAP, DEFAULT and NO_PADDING in
     * that order, logging each failure; each catch variable is named after the flag the next
     * attempt uses. The decoded bytes go to BitmapFactory, which returns null when they aren't an
     * image format it can read.
     */
    @SuppressLint("LongLogTag")
    public static Bitmap getBitmapFromBase64(final String base64Bitmap, int opt) {

        byte[] decodedBytes;

        try {
            decodedBytes = Base64.decode(base64Bitmap, opt);
        } catch (Exception URL_SAFE) {
            Log.e(LOG_TAG, "exception to process bitmap with encoding " + opt);
            try {
                // Rethrowing lands in the catch below, so when opt is already URL_SAFE that flag
                // is not tried twice and decoding moves straight to NO_WRAP.
                if (opt == Base64.URL_SAFE) {
                    throw URL_SAFE;
                }
                decodedBytes = Base64.decode(base64Bitmap, Base64.URL_SAFE);
            } catch (Exception NO_WRAP) {
                Log.e(LOG_TAG, "exception to process URL_SAFE on bitmap");
                try {
                    decodedBytes = Base64.decode(base64Bitmap, Base64.NO_WRAP);
                } catch (Exception DEFAULT) {
                    Log.e(LOG_TAG, "exception to process NO_WRAP on bitmap");
                    try {
                        decodedBytes = Base64.decode(base64Bitmap, Base64.DEFAULT);
                    } catch (Exception NO_PADDING) {
                        Log.e(LOG_TAG, "exception to process DEFAULT on bitmap");
                        try {
                            decodedBytes = Base64.decode(base64Bitmap, Base64.NO_PADDING);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "NO_PADDING on bitmap: ", e);
                            decodedBytes = null;
                        }
                    }
                }
            }
        }
        Log.d(LOG_TAG, "bitmap bytes length : " + decodedBytes.length);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        Log.d(LOG_TAG, "Is bitmap created : " + (bitmap == null ? "false" : "true"));
        return bitmap;
    }

    /**
     * A null context, a failed lookup or a 24-hour setting all give HH:mm; only a 12-hour device
     * setting gives h:mm a.
     */
    public static String getDefaultTimeFormat(Context context) {
        try {
            if (context != null && !DateFormat.is24HourFormat(context)) {
                return AM_PM_TIME_FORMAT;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "format error:" + e.getMessage());
        }
        return DEFAULT_TIME_FORMAT;
    }

    /**
     * Returns the named subfolder of the app's external files directory; mkdir creates one level
     * only and its result is not checked, so the returned File may not exist.
     */
    public static File getDocumentDir(String monthNumberServerFormat, Context ctx) {
        // dir must be lock up to safe concurrency

        synchronized (ctx) {
            // Locking on ctx serializes only callers passing the same Context object; an activity
            // and its application context do not exclude each other.
            File docDir = new File(ctx.getExternalFilesDir(null), monthNumberServerFormat);
            if (!docDir.exists()) {
                Log.d(LOG_TAG, "create dir");
                docDir.mkdir();
            }
            return docDir;
        }
    }

    /**
     * Asks the resolver for the URI's MIME type and maps it back to an extension without a dot, so
     * application/pdf gives pdf.
     */
    public static String getFileExtension(Context ctx, Uri uri) {
        ContentResolver cr = ctx.getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String type = cr.getType(uri);
        return mimeTypeMap.getExtensionFromMimeType(type);
    }

    /**
     * Queries only the DISPLAY_NAME column and reads it from the first row; a null cursor, an
     * empty result or a missing column all give null, and the finally block closes the cursor on
     * every path.
     */
    @SuppressLint("Range")
    public static String getFileNameFromCursor(@NonNull final Context context, @NonNull final Uri uri) {
        final Cursor returnCursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        try {
            if (returnCursor != null && returnCursor.moveToFirst()) {
                final int nameColumnIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                // getColumnIndex returns -1 for a column the provider didn't supply, and this
                // check covers the index the Range lint suppression allows.
                if (nameColumnIndex != -1) {
                    return returnCursor.getString(nameColumnIndex);
                }

            }
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }
        return null;
    }

    /**
     * Splits by integer division and remainder, padding each part to two digits: 125 minutes gives
     * 2 and 5, so "02:05". Hours are not capped, so 6000 minutes gives "100:00".
     */
    public static String getHHmmStringFromMinutes(long durationInMinutes) {
        StringBuilder buffer = new StringBuilder();
        long hours = durationInMinutes / 60;
        long minutes = durationInMinutes % 60;
        if (hours < 10) {
            buffer.append("0");
        }
        buffer.append(hours);
        buffer.append(":");
        if (minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        return buffer.toString();
    }

    /**
     * Content URIs ask their provider; any other scheme takes the extension from the URI string
     * and lowercases it before lookup, so .JPG and .jpg give the same type.
     */
    public static String getMimeType(Context ctx, Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = ctx.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Renders page 0 of the PDF at its own point size into an ARGB_8888 bitmap for display. Below
     * Android 10 (API 29) it returns null without opening the URI, since ContentResolver.openFile
     * needs that level; a failure while opening or rendering is logged and whatever bmp holds at
     * that point is returned.
     */
    @SuppressLint("LongLogTag")
    public static Bitmap getPdfThumb(ContentResolver contentResolver, Uri targetUri) {
        Bitmap bmp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            PdfRenderer pdfRenderer = null;
            PdfRenderer.Page currentPage = null;
            try {
                parcelFileDescriptor = contentResolver.openFile(targetUri, "r", new CancellationSignal());
                pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                currentPage = pdfRenderer.openPage(0);
                bmp = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                currentPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } catch (Exception e) {
                Log.e(LOG_TAG, "error creating pdf thumb" + e);
            } finally {
                // Closes in reverse order of opening: the page before its renderer, and the
                // renderer before the descriptor it reads from.
                try {
                    if (currentPage != null) {
                        currentPage.close();
                    }
                    if (pdfRenderer != null) {
                        pdfRenderer.close();
                    }
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                } catch (Exception e) {
                    // silent leak in case of stream not closed
                }
            }
            return bmp;
        }
        return null;
    }

    /**
     * The result can be larger than the input, because a shorter side below maxSize is scaled up;
     * the cast to int truncates the longer side.
     */
    @SuppressLint("LongLogTag")
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        // the smaller side is scaled to maxSize, keeping the aspect ratio
        float bitmapRatio = (float) width / (float) height;
        // A 2000x1000 image has ratio 2.0, so height becomes a maxSize of 500 and width 1000; a
        // 1000x2000 image has ratio 0.5, so width is 500 and height 1000; a square takes the else
        // branch and gets maxSize on both sides.
        if (bitmapRatio > 1) {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        } else {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * From Android 6.0 (M) the file is exposed through the FileProvider authority given here,
     * which must match a provider in the manifest whose paths cover the file, or getUriForFile
     * throws IllegalArgumentException; older versions get a plain file URI.
     */
    public static Uri getUri(File file, Context context) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context, "net.lanmenex.provider", file);
            Log.d(LOG_TAG, "URI v2 : " + uri);
        } else {
            uri = Uri.fromFile(file);
            Log.d(LOG_TAG, "URI v1 : " + uri);
        }
        return uri;
    }

    /**
     * Reads the EXIF orientation tag from the file at path and rotates by 90, 180 or 270 degrees
     * to match; a missing tag, normal orientation and mirrored variants leave the bitmap as it is.
     * After a rotation rotateImage has recycled the input, so callers must keep only the returned
     * bitmap; an unreadable file is logged and the input is returned.
     */
    public static Bitmap imageOrientationValidator(Bitmap bitmap, String path) {

        Log.d(LOG_TAG, " in imageOrientationValidator ");

        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, " on pic orientation" + e);

        }
        return bitmap;
    }

    /**
     * Compares calendar days only: through LocalDate in the system zone on API 26 and later, and
     * through compareDates(now, date) < 0 before that. Either way a time earlier today is not in
     * the past, while any time yesterday is.
     */
    public static boolean isDateInThePast(final Date documentDate) {
        if (Build.VERSION.SDK_INT >= 26) {
            LocalDate currentTime = LocalDate.now();
            LocalDate elementTime = documentDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return elementTime.isBefore(currentTime);
        } else {
            Calendar calendarCurrent = Calendar.getInstance();
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(documentDate);
            return Utils.compareDates(calendarCurrent, calendarDate) < 0;
        }
    }

    /**
     * Checks in order: the sender never sees its own memo as new, a memo flagged just read is not
     * new, and an employee with a matching entry in the recipient status list is not new, whatever
     * else that entry holds. Anything else, including a null or empty list, leaves the result
     * true.
     */
    public static boolean isMessageNewForEmployee(MemoAggregation memo, String employeeCode) {
        boolean messageIsNew = true;
        try {
            if (memo.getMemoInformation().getFromEmployeCode().equals(employeeCode)) {
                // message is not new for its sender
                return false;
            }
            if (memo.isJustRead()) {
                return false;
            }
            List<MemoEmployeeStatus> recepiensList = memo.getRecipientStatusList();
            if (recepiensList != null) {
                if (!recepiensList.isEmpty()) {
                    for (MemoEmployeeStatus memoEmployeeStatus : recepiensList) {
                        // employeeCode is the receiver here, so a null code throws and the catch
                        // returns true.
                        if (employeeCode.equals(memoEmployeeStatus.getEmployeeCode())) {
                            messageIsNew = false;
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // on error the message is treated as new
        }
        return messageIsNew;
    }

    /**
     * On API 26 and later it compares full local date-times, so one minute ago counts as past;
     * older versions fall back to isDateInThePast, which compares days only.
     */
    public static boolean isTimeInThePast(final Date documentDate) {
        if (Build.VERSION.SDK_INT >= 26) {
            LocalDateTime currentTime = LocalDateTime.now();
            LocalDateTime elementTime = documentDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

            Log.d("UTILS", "current time " + currentTime);
            Log.d("UTILS", "element time " + elementTime);
            return elementTime.isBefore(currentTime);
        } else {
            return isDateInThePast(documentDate);
        }
    }

    /**
     * Whether the date is before the current time shifted by the given number of hours.
     */
    public static boolean isTimeInThePast(final Date documentDate, int hourOffset) {
        // On API 26 and later, with hourOffset 2, a time one hour from now is before now plus two
        // hours and so counts as past; a negative offset moves the cutoff earlier.
        if (Build.VERSION.SDK_INT >= 26) {
            LocalDateTime currentTime = LocalDateTime.now();
            if (hourOffset != 0) {
                currentTime = currentTime.plusHours(hourOffset);
            }
            LocalDateTime elementTime = documentDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

            Log.d("UTILS", "current time " + currentTime);
            Log.d("UTILS", "element time " + elementTime);
            return elementTime.isBefore(currentTime);
        } else {
            // Below API 26 the offset shifts now, but the comparison still uses whole days, so it
            // only matters when it crosses midnight: an offset of 3 at 22:00 makes anything dated
            // today count as past.
            Calendar calendarCurrent = Calendar.getInstance();
            calendarCurrent.add(Calendar.HOUR_OF_DAY, hourOffset);
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(documentDate);
            return Utils.compareDates(calendarCurrent, calendarDate) < 0;
        }
    }

    /**
     * For example, MONTH 0 gives "01" and MONTH 11 gives "12".
     */
    public static String monthNumberServerFormat(final Calendar calendar) {
        // month beginning by 0
        // add 1 to get real month number
        int monthNumber = calendar.get(Calendar.MONTH) + 1;
        if (monthNumber < 10) {
            return "0" + monthNumber;
        } else {
            return "" + monthNumber;
        }
    }

    /**
     * A null employee gives an empty string, and so do empty first and last names, because the
     * default passed on is empty.
     */
    public static String nameDisplay(Employee employee) {
        if (employee == null) {
            return "";
        }
        return Utils.nameDisplay(employee.getFirstName(), employee.getLastName(), "");
    }

    /**
     * Checks year, then month, then day, each as cl2 minus cl1, and stops at the first field that
     * differs: with equal years and months, day 10 in cl1 and day 7 in cl2 give -3. Only the sign
     * is comparable across fields, since a one-year gap returns 1 however many days apart the two
     * calendars are.
     */
    private static int compareDates(Calendar cl1, Calendar cl2) { // NOSONAR

        // return >0 if cl2 is a later day than cl1, <0 if earlier, 0 if same day
        int diffCal = 0;

        // compare year in calendar
        diffCal = cl2.get(Calendar.YEAR) - cl1.get(Calendar.YEAR);

        // compare in same year
        if (diffCal == 0) {
            // compare month in calendar
            diffCal = cl2.get(Calendar.MONTH) - cl1.get(Calendar.MONTH);
            if (diffCal == 0) {
                // cpompare days in calandar
                diffCal = cl2.get(Calendar.DAY_OF_MONTH) - cl1.get(Calendar.DAY_OF_MONTH);
            }
        }
        return diffCal;
    }

    /**
     * Compresses to lossless PNG, which ignores the quality value 100, entirely in memory, then
     * encodes with the given Base64 flags.
     */
    public static String getBase64FromBitmap(final Bitmap bitmap, int opt) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            return Base64.encodeToString(baos.toByteArray(), opt);
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                // silent leak in case of stream not closed
            }
        }
    }

    /**
     * Appends the last name, a space, then the first name, so first A and last B give "B A". When
     * StringUtil.isEmpty(first) holds only last is used, and the default comes back only when both
     * names are empty.
     */
    public static String nameDisplay(String first, String last, String defaultName) {
        StringBuilder res = new StringBuilder();
        if (StringUtil.isEmpty(first) && StringUtil.isEmpty(last)) {
            return defaultName;
        }

        if (StringUtil.isEmpty(first)) {
            res.append(last);
        } else {
            res.append(last);
            res.append(" ");
            res.append(first);
        }
        return res.toString();

    }

    /**
     * Builds a view intent for the URI from getUri; setFlags replaces all flags, so it must run
     * before addFlags or the read grant that lets the receiving app open a content URI would be
     * lost.
     */
    private Intent openFileIntent(File uri, String mime, Context context) {
        Uri urif = getUri(uri, context);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(urif, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * createBitmap with a matrix recomputes the bounds, so 90 and 270 degrees swap width and
     * height, and the true filter smooths the result. The source is recycled afterwards, so the
     * caller must not draw or read it again.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap output = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return output;
    }

    /**
     * Builds a calendar from the first date in the default time zone and defers to the overload,
     * which compares by calendar day.
     */
    public static boolean sameDates(final Date dateToCompare, final Date dateRef) {
        // milliseconds
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(dateToCompare.getTime());

        return sameDates(ref, dateRef);

    }

    /**
     * Converts d2 into c1's time zone before comparing, so both instants are split into year,
     * month and day under one zone; two instants near midnight can match in one zone and not in
     * another.
     */
    public static boolean sameDates(Calendar c1, Date d2) { // NOSONAR

        Calendar c2 = Calendar.getInstance(c1.getTimeZone());
        c2.setTimeInMillis(d2.getTime());
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Writes the bytes to fileName under getDocumentDir(dir), replacing any file of that name
     * because the stream does not append. Returns the file, or null when opening or writing fails;
     * the finally block closes the stream either way.
     */
    public static File saveFile(byte[] byteArray, String fileName, String dir, Context ctx) {
        FileOutputStream fos = null;
        File file = new File(getDocumentDir(dir, ctx), fileName);
        try {
            Log.d(LOG_TAG, "saved at" + file.getAbsolutePath());
            fos = new FileOutputStream(file);
            fos.write(byteArray);
            return file;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e
            );
            return null;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                // silent

            }
        }
    }

    /**
     * Starts a one-off background task and returns at once, and the task's outcome only reaches
     * the log. shutdown lets the submitted task finish, then lets the worker thread end, and
     * refuses any further tasks.
     */
    @SuppressLint("LongLogTag")
    public static void verifyWebLocationTimeVsDeviceSettings() {
        // ping time server
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> {
                    try {
                        HttpURLConnection connection = null;
                        try {
                            StringBuilder contentBuilder = new StringBuilder();
                            URL url = new URL(LOCAL_TIME_URL);
                            connection = (HttpURLConnection) url.openConnection();
                            int responseCode = connection.getResponseCode();
                            // Only a 200 response is read; any other code is logged.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                String line;
                                // readLine strips line breaks, so the page is joined into one
                                // string without separators.
                                while ((line = reader.readLine()) != null) {
                                    contentBuilder.append(line);
                                }

                                inputStream.close();
                                final String content = contentBuilder.toString();
                                Calendar calendar = Calendar.getInstance();
                                // h:mm gives the device time in 12-hour form with no leading hour
                                // zero or AM/PM, so both 09:07 and 21:07 become 9:07.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm");
                                String calInString = simpleDateFormat.format(calendar.getTime());
                                String actualTime;
                                try {
                                    // Takes five characters from the first match and trims them,
                                    // so "9:07" plus the next character is cut back to the time,
                                    // while "10:15" fits exactly. If the text is absent, indexOf
                                    // gives -1 and substring(-1, 4) throws, which the catch
                                    // reports as a mismatch.
                                    actualTime = content.substring(content.indexOf(String.valueOf(calInString)), content.indexOf(String.valueOf(calInString)) + 5).trim();
                                    Log.d(LOG_TAG, "The actual time is " + actualTime);
                                } catch (IndexOutOfBoundsException i) {
                                    Log.d(LOG_TAG, "Mobile time is not same as Internet time");
                                }
                            } else {
                                Log.e(LOG_TAG, "error on time : http code " + responseCode);
                            }
                        } catch (MalformedURLException e) {
                            Log.e(LOG_TAG, "error on time : malformed URL ");
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "error on time : io exception ");
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "error on time :  " + e.getMessage());
                    }
                }
        );
        executor.shutdown();

    }
}
