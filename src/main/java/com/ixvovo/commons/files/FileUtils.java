/*
 * Static file helpers for Android: picking a file name that does not clash, measuring free space,
 * deleting directory trees, listing storage mount points from /proc/mounts, unzipping, copying,
 * moving, reading assets and formatting byte counts. Nested static classes supply a regex name
 * filter, an extension filter and a comparator that orders files by their path from the root.
 * getNewFileIn uses RegexFileFilter to list candidate names, and moveFile reuses copyFile before
 * deleting the source. No state is kept between calls; each method works only on its arguments and
 * the file system.
 */
package com.ixvovo.commons.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.ixvovo.commons.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Declared abstract so it cannot be instantiated directly; every method and nested class is
 * static.
 */
public abstract class FileUtils {

    /**
     * Returns a file in the given directory that does not clash with existing
     * files named "baseName.extension" or "baseName(n).extension". If such
     * files exist, the highest number found plus one is appended in
     * parentheses. Returns null if the directory does not exist or is not
     * writable.
     */
    @SuppressLint("DefaultLocale")
    public static File getNewFileIn(File directory, String baseName, String extension) {
        File result = null;
        if (directory.exists() && directory.canWrite()) {
            // The first pattern admits both the plain name and any numbered variant, compared
            // case-insensitively; baseName and extension are quoted, so their special characters
            // match literally.
            String pattern = String.format("%s(\\(\\d+\\))?.%s", Pattern.quote(baseName),
                    Pattern.quote(extension));
            RegexFileFilter filter = new RegexFileFilter(pattern, false);
            // list returns null if the directory cannot be read, which the check below treats like
            // an empty directory.
            String[] list = directory.list(filter);
            int nextNumber = 0;
            // The second pattern is case-sensitive and captures only the digits of a numbered
            // variant, so the highest number in use can be found.
            pattern = String.format("%s\\((\\d+)\\).%s", Pattern.quote(baseName),
                    Pattern.quote(extension));
            Pattern p = Pattern.compile(pattern);
            if (list != null && list.length > 0) {
                // Once any name matches, the result is numbered from 1; e.g. with "report.txt" and
                // "report(3).txt", the plain name gives max(1, 0+1)=1 and the numbered one gives
                // 3+1=4, so "report(4).txt" is returned.
                nextNumber = 1;
                for (String entry : list) {
                    Matcher m = p.matcher(entry);
                    int i = 0;
                    // A listed name that differs only in case fails this case-sensitive match and
                    // counts as 0.
                    if (m.matches()) {
                        i = Integer.parseInt(m.group(1));
                    }
                    nextNumber = Math.max(nextNumber, i + 1);
                }
            }
            String number = "";
            // nextNumber stays 0 only when nothing matched, so the plain "baseName.extension" is
            // returned.
            if (nextNumber != 0) {
                number = String.format("(%d)", nextNumber);
            }
            result = new File(directory, String.format("%s%s.%s", baseName, number,
                    extension));

        }
        return result;
    }

    /**
     * StatFs needs an existing path, so the loop climbs to the nearest existing ancestor; it stops
     * at the root, whose parent is null.
     */
    public static long getAvailableSpace(File f) {
        File storageDirectory = new File(f.getAbsolutePath());
        while (!storageDirectory.exists()
                && storageDirectory.getParentFile() != null) {
            storageDirectory = storageDirectory.getParentFile();
        }
        StatFs stat = new StatFs(storageDirectory.getPath());
        // Both factors are widened to long before multiplying; e.g. 4096-byte blocks times
        // 1,000,000 blocks gives 4,096,000,000, which exceeds the int range.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * Strips only the last extension; a name whose only dot is at index 0 or that has no dot is
     * returned unchanged, e.g. "a.tar.gz" gives "a.tar" and ".profile" stays ".profile".
     */
    public static String getBaseName(String fileName) {
        String result = fileName;
        if (result.lastIndexOf('.') > 0) {
            result = result.substring(0, result.lastIndexOf('.'));
        }
        return result;
    }

    public static String getBaseName(File file) {
        return getBaseName(file.getName());
    }

    /**
     * Formats a byte count using SI units.
     */
    public static String humanReadableByteCount(long bytes) {
        return humanReadableByteCount(bytes, true);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        String s;
        if (bytes < unit) {
            s = bytes + " B";
        } else {
            // exp is the truncated logarithm in the chosen base; e.g. 1,500,000 with SI gives exp
            // 2, prefix 'M' and "1.5 MB", while 2048 in binary gives exp 1 and "2.0 KiB".
            final int exp = (int) (Math.log(bytes) / Math.log(unit));
            // exp is at least 1 in this branch, so index exp-1 selects the prefix; SI uses
            // lowercase "k", and binary appends "i".
            final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                    + (si ? "" : "i");
            s = String.format("%.1f %sB", (bytes / Math.pow(unit, exp)), pre);
        }

        return s;
    }

    /**
     * Deletes a folder recursively
     * 
     * @param directory
     * @param contentOnly
     *            Will delete only contents of the folder, without deleting the
     *            folder itself
     */
    public static void deleteDirectory(File directory, boolean contentOnly) {
        if (directory == null) {
            throw new IllegalArgumentException(
                    "Argument directory should not be null.");
        }

        // A path that does not exist is not a directory, so it throws here as well.
        if (directory.isDirectory() && directory.canWrite()) {
            if (directory.exists()) {
                for (File f : directory.listFiles()) {
                    if (f.isDirectory()) {
                        // The recursion passes the same contentOnly flag, so with true nested
                        // subdirectories are emptied but kept; a read-only subdirectory throws and
                        // aborts the remaining deletion.
                        deleteDirectory(f, contentOnly);
                    } else {
                        f.delete();
                    }
                }
                // The directory is deleted only after its children, because File.delete removes
                // only an empty directory.
                if (!contentOnly) {
                    directory.delete();
                }
            }
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            "Can only delete writable directory. \"%s\" is not a writable directory.",
                            directory.getAbsolutePath()));
        }

    }

    /**
     * Passes contentOnly=false, so the directory itself is removed too.
     */
    public static void deleteDirectory(File directory) {
        deleteDirectory(directory, false);
    }

    /**
     * Returns the storage mount points listed in /proc/mounts: the primary
     * external storage and vold-mounted volumes.
     * 
     * @return the mount points found, or an empty array if /proc/mounts
     *         cannot be read
     */
    public static String[] getStorageDirectories() {
        BufferedReader bufReader = null;
        String errMessageFormat = "FileUtils: getStorageDirectories got %s (%s), will return null.";
        try {
            bufReader = new BufferedReader(new FileReader(
                    "/proc/mounts"));
            final AbstractList<String> results = new ArrayList<String>();
            String line;
            // Each /proc/mounts line is space-separated as device, mount point, file system type
            // and options.
            while ((line = bufReader.readLine()) != null) {
                // lines under /mnt are only considered when vfat
                if (!line.contains("vfat") && line.contains("/mnt")) {
                    continue;
                }
                StringTokenizer tokens = new StringTokenizer(
                        line, " ");
                tokens.nextToken(); // device
                String mountpoint = tokens.nextToken(); // mount point
                // The primary external storage path is kept whenever it appears as a mount point,
                // whatever its device.
                if (mountpoint.equals(Environment
                        .getExternalStorageDirectory().getPath())) {
                    results.add(mountpoint);
                } else if (line.contains("/dev/block/vold")) {
                    if (!line.contains("/mnt/secure")
                            && !line.contains("/mnt/asec")
                            && !line.contains("/mnt/obb")
                            && !line.contains("/dev/mapper")
                            && !line.contains("tmpfs")) {

                        results.add(mountpoint);
                    }
                }
            }

            // Results keep the order in which the lines appear in /proc/mounts.
            return results.toArray(new String[0]);
        } catch (FileNotFoundException e) {
            // Both read failures are logged and fall through to the empty array returned at the
            // end.
            Log.e(null, e, errMessageFormat, e.getClass().getSimpleName(),
                    e.getMessage());
        } catch (IOException e) {
            Log.e(null, e, errMessageFormat, e.getClass().getSimpleName(),
                    e.getMessage());
        } finally {
            // The finally block closes the reader on every path, including after the successful
            // return above.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    Log.e(null, e, errMessageFormat, e.getClass()
                            .getSimpleName(), e.getMessage());
                }
            }
        }
        return new String[0];

    }

    /**
     * Extracts every entry beneath targetDirectory, creating directories as needed and overwriting
     * files that already exist; a failure opening the archive propagates without being logged.
     */
    public static void unzip(File zipFile, File targetDirectory)
            throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(zipFile)));
        try {
            ZipEntry ze = null;
            byte[] buffer = new byte[8192];
            String targetPath = targetDirectory.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/out2" from passing as inside
            // "/data/out".
            String targetPrefix = targetPath.endsWith(File.separator) ? targetPath
                    : targetPath + File.separator;
            while ((ze = zis.getNextEntry()) != null) {

                File file = new File(targetDirectory, ze.getName());
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve "..", so an entry such as "../x" lands outside the
                // target and throws, stopping extraction of all later entries.
                if (!filePath.equals(targetPath)
                        && !filePath.startsWith(targetPrefix))
                    throw new IOException(
                            "Zip entry is outside of the target directory: "
                                    + ze.getName());
                // A file entry gets its parent directory created; a directory entry creates itself
                // and is then skipped.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException(
                            "Failed to create directory: "
                                    + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } catch (Exception e) {
                    Log.e(null, e,
                            "FileUtils: got %s %s while unzipping (A) %s...",
                            e.getClass().getSimpleName(), e.getMessage(),
                            zipFile.getAbsolutePath());
                    // The error is rethrown as IOException, wrapped if needed; the outer catch
                    // then logs it a second time as (B) and rethrows it.
                    if (e instanceof IOException) throw (IOException) e;
                    throw new IOException(e);
                } finally {
                    fout.close();
                }
            }
        } catch (Exception e) {
            Log.e(null, e,
                    "FileUtils: got %s %s while unzipping (B) %s...",
                    e.getClass().getSimpleName(), e.getMessage(),
                    zipFile.getAbsolutePath());
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException(e);
        } finally {
            // The zip stream is closed whether extraction succeeded or failed.
            zis.close();
        }
    }

    public static void moveFile(String source, String destination)
            throws IOException {
        // If the copy throws, the delete is never reached and the source stays in place.
        copyFile(source, destination);
        new File(source).delete();
    }

    public static void copyFile(String from, String to) throws IOException {

        // Ensure directory exists
        File destFile = new File(to);
        // getParentFile is null for a bare file name, in which case no directory is created.
        File destDir = destFile.getParentFile();
        if (destDir != null) {
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
        }

        InputStream in = new FileInputStream(from);
        // FileOutputStream creates the destination or truncates an existing one.
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Accepts a name only when the whole name matches the pattern, since matches is used rather
     * than find; e.g. "a" rejects "ab". Every constructor throws IllegalArgumentException for a
     * null pattern, and compile throws PatternSyntaxException for invalid syntax.
     */
    public static class RegexFileFilter implements FilenameFilter {

        private final Pattern pattern;

        private static final String MISSING_PATTERN = "Pattern is missing";

        public RegexFileFilter(String pattern) {
            super();
            if (pattern == null) {
                throw new IllegalArgumentException(MISSING_PATTERN);
            }
            this.pattern = Pattern.compile(pattern);
        }

        public RegexFileFilter(String pattern, boolean caseSensitivity) {
            super();
            if (pattern == null) {
                throw new IllegalArgumentException(MISSING_PATTERN);
            }
            int flags = 0;
            // caseSensitivity=false compiles with CASE_INSENSITIVE; true uses no flags.
            if (!caseSensitivity) {
                flags = Pattern.CASE_INSENSITIVE;
            }
            this.pattern = Pattern.compile(pattern, flags);
        }

        public RegexFileFilter(String pattern, int flags) {
            super();
            if (pattern == null) {
                throw new IllegalArgumentException(MISSING_PATTERN);
            }
            this.pattern = Pattern.compile(pattern, flags);
        }

        /**
         * The compiled Pattern is used as given, with whatever flags it already has.
         */
        public RegexFileFilter(Pattern pattern) {
            super();
            if (pattern == null) {
                throw new IllegalArgumentException(MISSING_PATTERN);
            }
            this.pattern = pattern;
        }

        @Override
        public boolean accept(File dir, String name) {
            // The directory argument is ignored; only the file name is tested.
            return this.pattern.matcher(name).matches();
        }
    }

    /**
     * Accepts files whose name ends with any listed extension, ignoring case, and optionally
     * accepts every directory.
     */
    public static class ExtensionFilter implements FileFilter {
        private String[] extensions;

        private boolean acceptDirectories;

        public ExtensionFilter(String[] extensions, boolean acceptDirectories) {
            super();
            // The array is cloned, so later changes to the caller's array do not affect the
            // filter.
            this.extensions = extensions.clone();
            this.acceptDirectories = acceptDirectories;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public boolean accept(File pathname) {
            boolean result = true;
            // The result stays true only for a directory when directories are accepted; everything
            // else must match an extension.
            if (!this.acceptDirectories || !pathname.isDirectory()) {
                result = false;

                // An empty extension array accepts no file.
                if (this.extensions != null && this.extensions.length > 0) {
                    String filename = pathname.getName().toLowerCase();
                    for (String anExt : this.extensions) {
                        // Matching is a plain suffix test, so ".jpg" accepts "PHOTO.JPG" and "txt"
                        // also accepts "notatxt".
                        if (filename.endsWith(anExt.toLowerCase())) {
                            result = true;
                            break;
                        }
                    }
                }
            }

            return result;
        }

    }

    /**
     * Orders files according to following criteria ascending independent of
     * case: parents before their children, 1st directories, 2nd files
     */
    public static class StandardFileComparator implements Comparator<File>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(File f1, File f2) {
            // Both paths are compared from the root down, so a folder sorts before its own
            // children whatever their names.
            ArrayList<File> c1 = chain(f1);
            ArrayList<File> c2 = chain(f2);
            int i = 0;
            while (i < c1.size() && i < c2.size() && c1.get(i).equals(c2.get(i))) {
                i++;
            }
            // An exhausted chain means one path is an ancestor of the other or both are equal, so
            // the shorter one sorts first; e.g. "/a" against "/a/b" has chains of length 2 and 3
            // and gives -1.
            if (i == c1.size() || i == c2.size()) {
                return c1.size() - c2.size();
            }
            File b1 = c1.get(i);
            File b2 = c2.get(i);
            // At the first differing component, directories come before files; isDirectory checks
            // the disk, so a path that does not exist counts as a file.
            int result = (b1.isDirectory() ? 0 : 1) - (b2.isDirectory() ? 0 : 1);
            if (result == 0) {
                result = b1.getName().compareToIgnoreCase(b2.getName());
            }
            if (result == 0) {
                // File.compareTo breaks ties between names that differ only in case, such as "A"
                // and "a".
                result = b1.compareTo(b2);
            }
            return result;
        }

        /**
         * Builds the path from the root down to f, both included, by inserting each parent at the
         * front; e.g. "/a/b" gives "/", "/a", "/a/b".
         */
        private static ArrayList<File> chain(File f) {
            ArrayList<File> result = new ArrayList<File>();
            for (File p = f; p != null; p = p.getParentFile()) {
                result.add(0, p);
            }
            return result;
        }

    }

    /**
     * Opens the named asset through the context's AssetManager and returns the bytes from a single
     * read into a buffer sized by available().
     */
    public static byte[] getByteContentFromAsset(Context context, String name) throws IOException {
        InputStream is = context.getAssets().open(name);

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);
        is.close();
        return buffer;
    }
}
