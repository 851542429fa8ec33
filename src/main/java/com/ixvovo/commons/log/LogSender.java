package com.ixvovo.commons.log;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.ixvovo.commons.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the device logcat output and hands it, together with device information,
 * to an email Intent.
 */
public abstract class LogSender {
    /**
     * Private constructor plus abstract modifier keep this a static-only holder.
     */
    private LogSender() {}

    // Private static constants
    private static final String UNAVAILABLE = "Unavailable";
    // Max number of chars to allow in log message -- anything beyond this length will be chopped off the front to prevent
    // a TransactionTooLargeException from being thrown when starting the email Intent.
    private static int MAX_LOG_MESSAGE_LENGTH = 40000;


    //***********************************************************************************************
    // Private class methods
    //***********************************************************************************************

    /**
     * Reads the kernel version file and returns the content as a formatted string.
     *
     * @return the version or "Unavailable" if it cannot be read
     */
    private static String getFormattedKernelVersion() {
        try {
            // Only the first line of /proc/version is read; 256 is the buffer size in chars.
            final BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);

            final String procVersionStr;
            try {
                procVersionStr = br.readLine();
            } finally {
                br.close();
            }

            // Loading device information such as kernel version
            final String PROC_VERSION_REGEX = "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
                            "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */

            final String formattedKernelVersion;
            final Pattern pattern = Pattern.compile(PROC_VERSION_REGEX);
            final Matcher matcher = pattern.matcher(procVersionStr);
            // A null first line (empty file) makes matcher throw NullPointerException, which the
            // IOException handler does not catch.
            if (!matcher.matches()) {
                Log.e(null, "LogSender: Regex did not match on /proc/version: " + procVersionStr);
                formattedKernelVersion = UNAVAILABLE;
            } else if (matcher.groupCount() < 4) {
                Log.e(null, "LogSender: Regex match on /proc/version only returned " + matcher.groupCount() + " groups");
                formattedKernelVersion = UNAVAILABLE;
            } else {
                // Example result for the sample groups: "2.6.22-omap1 - user@host #26 - <date>".
                formattedKernelVersion = (new StringBuilder(matcher.group(1)).append(" - ").append(
                                matcher.group(2)).append(" ").append(
                                matcher.group(3)).append(" - ").append(matcher.group(4))).toString();
            }
            return formattedKernelVersion;
        } catch (IOException e) {
            Log.e(null, e, "LogSender: IO Exception when getting kernel version for Device Info screen");
            return UNAVAILABLE;
        }
    }



    //***********************************************************************************************
    // Public helpers
    //***********************************************************************************************

    public static String sendLogs(Context context, String recipient, String subject, String additionalInformation) {
        return sendLogs(context, recipient, subject, additionalInformation, null);
    }

    /**
     * Collects the logs in the background and opens an email Intent with them.
     *
     * @return an error description if the collection could not be started, otherwise null
     */
    public static String sendLogs(Context context, String recipient, String subject, String additionalInformation, List<String> logcatParams) {
        String errorMessage = null;
        try {

            CollectLogTask task = new CollectLogTask(context, recipient, subject, additionalInformation);
            // Logcat runs on the AsyncTask background thread; this returns before collection ends,
            // so a null result only means the task started.
            task.execute(logcatParams);

        } catch (Exception e) {
            errorMessage = String.format("%s - %s", e.getClass().getSimpleName(), e.getMessage());
            Log.e(null, e, "LogSender: got %s (%s) while trying to send logs via email... Aborting.", e.getClass().getSimpleName(), e.getMessage());
        }
        return errorMessage;
    }

    //***********************************************************************************************
    // Private class
    //***********************************************************************************************

    private static class CollectLogTask extends AsyncTask<List<String>, Void, StringBuilder> {

        private Context context;
        private String recipient;
        private String subject;
        private String additionalInfo;

        public CollectLogTask(Context context, String recipient, String subject, String additionalInfo) {
            this.context = context;
            this.recipient = recipient;
            this.subject = subject;
            this.additionalInfo = additionalInfo;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected StringBuilder doInBackground(List<String>... params) {

            StringBuilder log = new StringBuilder();

            try {

                List<String> commandLine = new ArrayList<String>();
                commandLine.add("logcat");
                commandLine.add("-d");

                // A caller-supplied list is only read; "-v time" is added to the command line after
                // its entries.
                List<String> logcatParams = (params != null && params.length > 0) ? params[0] : null;
                if (logcatParams == null) {
                    logcatParams = new ArrayList<String>();
                }

                commandLine.addAll(logcatParams);
                commandLine.add("-v");
                commandLine.add("time");

                // "-d" makes logcat dump the current buffer and exit, so the read loop ends at end
                // of stream instead of blocking.
                final Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[]{}));
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append("\n");
                }

            } catch (IOException e) {
                // On failure, whatever was read so far is still sent, possibly an empty log.
                Log.e(this, e, "CollectLogTask.doInBackground failed");
            }
            return log;
        }

        @Override
        protected void onPostExecute(StringBuilder log) {

            // doInBackground always returns a non-null builder, so this check never skips the
            // send.
            if (log != null) {

                // Trim message to MAX_LOG_MESSAGE_LENGTH so that an Exception is not thrown when starting the Intent for the email.
                int startIndex = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
                // Keeps only the newest MAX_LOG_MESSAGE_LENGTH chars; e.g. 50000 chars trims the
                // first 10000 and then up to the next line break.
                if (startIndex > 0) {
                    // Start at beginning of the next full line
                    startIndex = log.indexOf("\n", startIndex) + 1;
                    // If no newline follows startIndex, indexOf returns -1 and startIndex becomes
                    // 0, so nothing is removed.
                    log.delete(0, startIndex);
                }

                // Add delimiter to log
                log.insert(0, "\n-------------------------------------------------------------------------------\n");

                // Prepend additional and device information to the log
                if (additionalInfo != null) {
                    // Inserts happen at index 0, so they are written in reverse: device info ends
                    // up first, then additional info, then the delimiter and log.
                    log.insert(0, "\n");
                    log.insert(0, additionalInfo);
                }

                log.insert(0, "\n");
                // device_info_fmt must take four string arguments in this order: model, release,
                // kernel version, display build.
                log.insert(0, context.getString(R.string.device_info_fmt,
                                                Build.MODEL,
                                                Build.VERSION.RELEASE,
                                                getFormattedKernelVersion(),
                                                Build.DISPLAY));


                final Intent emailIntent = new Intent(Intent.ACTION_SEND);

                // The email app chooser depends on this MIME type and the extras below.
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, log.toString());

                // Starting an activity from a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK,
                // which is not set here.
                context.startActivity(emailIntent);
            }
        }
    }
}
