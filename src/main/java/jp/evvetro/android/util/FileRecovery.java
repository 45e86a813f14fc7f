package jp.evvetro.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Line files of the SDK (session records, one JSON object a line) under the app's data directory.
 * A file is rewritten through a temporary file that replaces it, so a crash leaves the old or the
 * new content, never half of it.
 */
public final class FileRecovery {

    /** dir (such as "/files/ppsdk2/session/") under the app's data directory, created if needed. */
    public static String getDirectoryPath(Context context, String dir) {
        File d = new File(context.getFilesDir().getParentFile(), dir);
        d.mkdirs();
        return d.getPath();
    }

    /** The same as getDirectoryPath. */
    public static String getPath(Context context, String dir) {
        return getDirectoryPath(context, dir);
    }

    /**
     * Recovers the file after a write or a load that did not finish: its folder is made again and
     * a temporary file left by a rewrite that did not reach its replace is dropped, so the file keeps
     * its old content and the next write can replace it. True when the folder is there.
     */
    public static synchronized boolean recover(Context context, String fileName, String dir) {
        File d = new File(dir);
        new File(d, fileName + ".tmp").delete();
        return d.isDirectory() || d.mkdirs();
    }

    public static synchronized void writeLine(Context context, String fileName, String dir, String line, boolean append) {
        List<String> lines = append ? readLines(fileName, dir) : null;
        if (lines == null) {
            lines = new ArrayList<>();
        }
        lines.add(line);
        write(fileName, dir, lines);
    }

    /** Every line that contains match becomes newLine. */
    public static synchronized void replaceLine(Context context, String fileName, String dir, String match, String newLine) {
        List<String> lines = readLines(fileName, dir);
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(match)) {
                lines.set(i, newLine);
            }
        }
        write(fileName, dir, lines);
    }

    /** The first line that contains match, or null. */
    public static synchronized String findLine(Context context, String fileName, String dir, String match) {
        List<String> lines = readLines(fileName, dir);
        if (lines != null) {
            for (String line : lines) {
                if (line.contains(match)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** Removes every line that contains match. */
    public static synchronized void deleteLine(Context context, String fileName, String dir, String match) {
        List<String> lines = readLines(fileName, dir);
        if (lines == null) {
            return;
        }
        List<String> kept = new ArrayList<>();
        for (String line : lines) {
            if (!line.contains(match)) {
                kept.add(line);
            }
        }
        write(fileName, dir, kept);
    }

    /** Removes the lines at these positions (as readLines gave them). */
    public static synchronized void deleteLines(Context context, String fileName, String dir, List<Integer> indexes) {
        List<String> lines = readLines(fileName, dir);
        if (lines == null) {
            return;
        }
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (!indexes.contains(i)) {
                kept.add(lines.get(i));
            }
        }
        write(fileName, dir, kept);
    }

    /** Rewrites the file without the lines of the session whose id is sessionId. */
    public static synchronized void rewriteFile(Context context, String fileName, String dir, String sessionId) {
        deleteLine(context, fileName, dir, sessionId);
    }

    public static synchronized void deleteFile(Context context, String fileName, String dir) {
        new File(dir, fileName).delete();
    }

    /** The lines of the file, or null when there is no file or it can't be read. */
    public static synchronized List<String> readLines(String fileName, String dir) {
        File f = new File(dir, fileName);
        if (!f.exists()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return lines;
    }

    private static void write(String fileName, String dir, List<String> lines) {
        File target = new File(dir, fileName);
        File tmp = new File(dir, fileName + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                w.write(line);
                w.write("\n");
            }
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        tmp.renameTo(target);
    }
}
