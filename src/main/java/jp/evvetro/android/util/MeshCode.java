/*
 * Converts a latitude/longitude pair into six grid-cell codes, each extending the previous string
 * with digits for a finer cell. The string variant parses decimal text and returns null for empty
 * or unparsable input, then hands the numbers to the numeric conversion.
 */
package jp.evvetro.android.util;

import android.text.TextUtils;

import java.util.Locale;

public final class MeshCode {
    public static String[] toMeshCodeFromStrings(String latitudeText, String longitudeText) {
        if (TextUtils.isEmpty(latitudeText) || TextUtils.isEmpty(longitudeText)) {
            return null;
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latitudeText);
            longitude = Double.parseDouble(longitudeText);
        } catch (Exception e) {
            return null;
        }
        return toMeshCode(latitude, longitude);
    }

    // Returns six mesh codes of increasing precision, each one extending the previous one.
    public static String[] toMeshCode(double latitude, double longitude) {
        // Example: latitude 35.6895, longitude 139.6917 gives 5339, 533945, 53394525, 533945253,
        // 5339452532 and 53394525323. Level one is 53 from 53.534 and 39 from 39.6917.
        String[] meshCodes = new String[6];
        StringBuilder builder = new StringBuilder();
        // Negative coordinates are mirrored to positive values and flagged with an S or W prefix,
        // so a southern or western cell shares digits with its northern or eastern mirror.
        if (latitude < 0.0d) {
            builder.append("S");
            latitude *= -1.0d;
        }
        if (longitude < 0.0d) {
            builder.append("W");
            longitude *= -1.0d;
        }
        // Level one uses latitude times 1.5 and longitude minus 100 as two-digit indices. A value
        // outside that range, a latitude part of 100 or more or a longitude below 100, is written
        // in square brackets instead.
        double latScaled = 1.5d * latitude;
        int latIndex1 = (int) latScaled;
        builder.append(latScaled < 100.0d ? String.format(Locale.US, "%1$02d", Integer.valueOf(latIndex1)) : String.format(Locale.US, "[%1$02d]", Integer.valueOf(latIndex1)));
        int lonIndex1;
        if (longitude >= 100.0d) {
            longitude -= 100.0d;
            lonIndex1 = (int) longitude;
            builder.append(String.format(Locale.US, "%1$02d", Integer.valueOf(lonIndex1)));
        } else {
            lonIndex1 = (int) longitude;
            builder.append(String.format(Locale.US, "[%1$02d]", Integer.valueOf(lonIndex1)));
        }
        meshCodes[0] = builder.toString();
        double latFloor1 = latIndex1;
        Double.isNaN(latFloor1);
        double lonFloor1 = lonIndex1;
        Double.isNaN(lonFloor1);
        // Each later level scales the fraction left over from the level before: by 8 for level two
        // and by 10 for level three.
        double latRemainder2 = (latScaled - latFloor1) * 8.0d;
        double lonRemainder2 = (longitude - lonFloor1) * 8.0d;
        int latIndex2 = (int) latRemainder2;
        int lonIndex2 = (int) lonRemainder2;
        builder.append(String.valueOf(latIndex2));
        builder.append(String.valueOf(lonIndex2));
        meshCodes[1] = builder.toString();
        double latFloor2 = latIndex2;
        Double.isNaN(latFloor2);
        double latRemainder3 = (latRemainder2 - latFloor2) * 10.0d;
        double lonFloor2 = lonIndex2;
        Double.isNaN(lonFloor2);
        double lonRemainder3 = (lonRemainder2 - lonFloor2) * 10.0d;
        int latIndex3 = (int) latRemainder3;
        int lonIndex3 = (int) lonRemainder3;
        builder.append(String.valueOf(latIndex3));
        builder.append(String.valueOf(lonIndex3));
        meshCodes[2] = builder.toString();
        double latFloor3 = latIndex3;
        Double.isNaN(latFloor3);
        double latRemainder4 = (latRemainder3 - latFloor3) * 2.0d;
        double lonFloor3 = lonIndex3;
        Double.isNaN(lonFloor3);
        double lonRemainder4 = (lonRemainder3 - lonFloor3) * 2.0d;
        int latIndex4 = (int) latRemainder4;
        int lonIndex4 = (int) lonRemainder4;
        // Levels four to six halve the cell each time and encode the quadrant as latIndex*2 +
        // lonIndex + 1, a digit from 1 to 4, since each index is 0 or 1.
        builder.append(String.valueOf((latIndex4 * 2) + (lonIndex4 + 1)));
        meshCodes[3] = builder.toString();
        double latFloor4 = latIndex4;
        Double.isNaN(latFloor4);
        double latRemainder5 = (latRemainder4 - latFloor4) * 2.0d;
        double lonFloor4 = lonIndex4;
        Double.isNaN(lonFloor4);
        double lonRemainder5 = (lonRemainder4 - lonFloor4) * 2.0d;
        int latIndex5 = (int) latRemainder5;
        int lonIndex5 = (int) lonRemainder5;
        builder.append(String.valueOf((latIndex5 * 2) + (lonIndex5 + 1)));
        meshCodes[4] = builder.toString();
        double latFloor5 = latIndex5;
        Double.isNaN(latFloor5);
        double latRemainder6 = (latRemainder5 - latFloor5) * 2.0d;
        double lonFloor5 = lonIndex5;
        Double.isNaN(lonFloor5);
        builder.append(String.valueOf((((int) latRemainder6) * 2) + (((int) ((lonRemainder5 - lonFloor5) * 2.0d)) + 1)));
        meshCodes[5] = builder.toString();
        return meshCodes;
    }
}
