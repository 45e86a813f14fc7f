/*
 * Gathers static helpers: a GMT timestamp string, one CSV record, an HTTPS POST that returns the
 * response body as text, a Japanese national-holiday check, and a location-services query. The
 * holiday path runs isNationalHoliday, which on first use fills the static holidaySparseArray
 * through loadHolidayFile. Later calls only look up sorted MMDD arrays by year. The other helpers
 * are independent and share no state.
 */
package net.lanvevik.trainad_lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.os.LocaleListCompat;

import io.nlopez.smartlocation.SmartLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import timber.log.Timber;

/**
 * Utility class.
 */
class Util {

    /**
     * Formats the current moment as "yyyy-MM-dd HH:mm:ss" in GMT regardless of device zone;
     * Locale.US keeps the digits ASCII.
     */
    static String currentDatetimeString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    static String csvLine(List<String> values) {
        // Produces one RFC 4180 record: fields containing comma, quote or line break are quoted,
        // with inner quotes doubled.
        CSVFormat format = CSVFormat.RFC4180.withDelimiter(',').withQuote('"');
        StringWriter sw = new StringWriter();
        CSVPrinter csvprinter = null;
        try {
            csvprinter = new CSVPrinter(sw, format);
            for (String v : values) {
                csvprinter.print(v);
            }
            // println ends the record with the format's CRLF separator, so successive returned
            // lines can be concatenated into a valid file.
            csvprinter.println();
        } catch (IOException e) {
            Timber.d(e);
        } finally {
            if (csvprinter != null) {
                try {
                    // close also flushes the printer into sw, so it must happen before sw is read
                    // below.
                    csvprinter.close();
                } catch (IOException e) {
                    Timber.d(e);
                }
            }
        }
        String line = sw.toString();
        return line;
    }

    // Acquire from URL by POST
    public static String URLPost(String urlstr, String contype, String passdata) {
        // Stays empty for every failure (bad URL, non-200 status or any exception), so callers
        // cannot tell an error from an empty body.
        String result = "";
        HttpsURLConnection urlConnection = null;

        try {
            URL url = new URL(urlstr);

            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", contype);

            // The request body is encoded with the platform default charset, independent of the
            // charset later parsed from the response.
            OutputStreamWriter outStream = new OutputStreamWriter(urlConnection.getOutputStream());
            outStream.write(passdata);
            outStream.close();
            urlConnection.connect();

            // getResponseCode blocks until the status line arrives; only 200 is treated as
            // success.
            int stat = urlConnection.getResponseCode();
            if (stat == HttpsURLConnection.HTTP_OK) {
                String encoding = null;
                String contentType = urlConnection.getContentType();
                if (contentType != null) {
                    // Checks each ";"-separated Content-Type parameter for charset
                    // case-insensitively; e.g. "text/plain; charset=\"utf-8\"" yields utf-8 after
                    // quotes are stripped, and a later charset parameter overrides an earlier one.
                    for (String param : contentType.split(";")) {
                        param = param.trim();
                        if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                            encoding = param.substring(8).replace("\"", "").trim();
                        }
                    }
                }
                // Falls back to UTF-8 when no charset parameter is present or it is blank.
                if ( encoding == null || encoding.isEmpty() ) {
                    encoding = "UTF-8";
                }

                InputStream inStream = urlConnection.getInputStream();
                InputStreamReader inReader = new InputStreamReader(inStream, encoding);
                BufferedReader bufReader = new BufferedReader(inReader);
                String line = "";
                while ((line = bufReader.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line body comes back joined
                    // without separators.
                    result += line;
                }
                bufReader.close();
                inReader.close();
                inStream.close();
            } else {
                Timber.d("URLPost() stat error. stat=%d", stat);
            }
        } catch (Exception e) {
            Timber.d(e, "URLPost() FAIL");
        } finally {
            // Runs on success and failure paths alike, releasing the connection in both.
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return result;
    }

    // key: year, value: ints of MMDD when it is a holiday in the year.
    private static SparseArray<int[]> holidaySparseArray;

    /**
     * True only when the first preferred locale's country is JP and the date's MMDD is listed for
     * its year; other locales return false without reading the asset.
     */
    public static boolean isNationalHoliday(Context context, Calendar cal) {
        Locale locale = LocaleListCompat.getDefault().get(0);
        if (!locale.getCountry().equals("JP")) {
            Timber.d("not japan locale");
            return false;
        }

        // Loaded once and cached; a failed load caches an empty array, so later calls keep
        // returning false for the life of the process.
        if (holidaySparseArray == null) {
            holidaySparseArray = loadHolidayFile(context);
        }

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence +1; e.g. May 3 gives month 5, day 3, mmdd 503.
        int mmdd = month * 100 + day;

        int [] mmdds = holidaySparseArray.get(year);

        // binarySearch requires ascending order, which loadHolidayFile provides; a year absent
        // from the file yields null and false.
        return (mmdds != null) && (mmdds.length != 0) && (Arrays.binarySearch(mmdds, mmdd) >= 0);
    }

    /**
     * Load holiday file.
     * @return The SparseArray&lt;int[]&gt; instance. Empty if loading the file fails.
     */
    private static SparseArray<int[]> loadHolidayFile(Context context) {
        // Expects asset lines of the form YYYY=MMDD,MMDD,...; e.g. "2020=0101, 0113" becomes key
        // 2020 with [101, 113].
        Properties properties = new Properties();

        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;

        try {
            inputStream = assetManager.open("taptrack-holiday.properties");
            properties.load(inputStream);
        } catch (IOException e) {
            Timber.d(e);
            // An unreadable asset returns an empty array rather than null, so the caller's get is
            // always on a non-null object.
            return new SparseArray<>();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Timber.d(e);
                }
            }
        }

        SparseArray<int[]> result = new SparseArray<>();

        Set<Map.Entry<Object,Object>> entrySet = properties.entrySet();
        for (Map.Entry<Object,Object> entry : entrySet) {
            String year = (String) entry.getKey();
            String daygroup = (String) entry.getValue();

            // validate year
            if (year.length() != 4 || ! TextUtils.isDigitsOnly(year)) {
                // Keys that are not exactly four digits are skipped along with all their days.
                Timber.d("holiday format error(year): %s", year);
                continue;
            }

            int iyear = Integer.parseInt(year);

            // parse month-day
            List<Integer> dayNums = new ArrayList<>();
            for (String day : daygroup.split(",")) {
                String dayStripped = day.trim();
                //validate month-day
                if (dayStripped.length() != 4 || ! TextUtils.isDigitsOnly(dayStripped)) {
                    // Only the malformed token is dropped; the other days of the same year still
                    // load.
                    Timber.d("holiday format error(month-day): %s", dayStripped);
                    continue;
                }

                // e.g. "0429" parses to 429: month 4, date 29; the dropped leading zero matches
                // the mmdd computed in isNationalHoliday.
                int monthDay = Integer.parseInt(dayStripped);
                int month = monthDay / 100;
                int date = monthDay % 100;
                // Rejects a month above 12 or a day above 31, without checking the number of days
                // in each month.
                if (month > 12 || date > 31) {
                    Timber.d("holiday format error(month-day): %s", dayStripped);
                    continue;
                }

                dayNums.add(monthDay);
            }

            // Sorting makes the order within the file irrelevant and is what allows the binary
            // search in isNationalHoliday.
            Collections.sort(dayNums);
            int[] nums = new int[dayNums.size()];
            for (int i = 0; i < nums.length; i++) {
                nums[i] = dayNums.get(i);
            }

            // Properties gives no iteration order, and SparseArray.append accepts keys out of
            // order by falling back to a normal insertion; duplicate year keys were already
            // collapsed by Properties.load, the last one winning.
            result.append(iyear, nums);
        }

        return result;
    }

    public static boolean locationServicesEnabled(Context context) {
        // Delegates to the SmartLocation library to report whether device location services are
        // turned on.
        return SmartLocation.with(context)
                .location()
                .state()
                .locationServicesEnabled();
    }
}
