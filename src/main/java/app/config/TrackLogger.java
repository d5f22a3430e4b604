/*
 * Manages one log file at a time for a TrackFormatWriter, which it casts itself to in order to
 * read the type. start copies settings and calls open, which names a dated file, hands a listing
 * of older logs to a background thread and writes the header. logPoint and writeNmea thin the
 * input by pointInterval and append through writeRotating, which closes the file and opens a new
 * one once it reaches maxFileMb megabytes. finish writes any GPX footer and closes the file. The
 * static openedFiles list and the cached lastDirectory are shared by all instances.
 */
package app.config;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.files.CheckableItem;
import app.gnss.GnssDataParser;
import app.ui3.DelayedGattTask;

public abstract class TrackLogger {
    public static String lastDirectory = "";
    public static final ArrayList openedFiles = new ArrayList();
    public FileOutputStream fileStream;
    public OutputStreamWriter writer;
    /**
     * Counts the chars of each string written; for UTF-8 output this equals bytes only for ASCII
     * text.
     */
    public long bytesWritten;
    public Context context;
    public StringBuilder buffer;
    public int pointInterval;
    public int pointCounter;
    public int maxFileMb;
    public int cleanupLimitMb;
    public float minSpeed;
    public String currentPath;
    public int optionMask;
    /**
     * 0 while closed and 1 once the header is written; a state of 2 makes the GPX footers skip
     * closing trkseg.
     */
    public int state;
    public String lastError;
    public Date date;
    public SimpleDateFormat timeFormat;
    public boolean closing;

    public static String buildFileName(Context context2, String str) {
        java.sql.Date date2 = new java.sql.Date(System.currentTimeMillis());
        // Name is date_time.ext with colons turned into dashes, as in yyyy-MM-dd_HH-mm-ss.csv,
        // inside the log directory; two files started within the same second share a name.
        return (getLogDirectory(context2) + (date2.toString() + "_" + new Time(date2.getTime()).toString() + "." + str).replace(":", "-"));
    }

    public static String buildUbxFileName(Context context2, String str) {
        java.sql.Date date2 = new java.sql.Date(System.currentTimeMillis());
        String stringBuilder = new StringBuilder(String.valueOf(str)).append("_").append(new Time(date2.getTime()).toString()).append(".ubx").toString();
        return getLogDirectory(context2) + stringBuilder.replace(":", "-");
    }

    public static String getLogDirectory(Context context2) {
        String str = "";
        try {
            // The first directory found is cached for all later calls.
            if (!lastDirectory.equals("")) {
                return lastDirectory;
            }
            Environment.isExternalStorageRemovable();
            // Prefers the parent of the app's external files directory; any failure here leaves
            // str empty.
            str = context2.getApplicationContext().getExternalFilesDir(null).getParent() + "/";
        } catch (Exception e) {
        }
        // Check that the directory is writable, else fall back to the app's files directory
        try {
            // Creating AccessTest proves the directory is writable; the file is closed but not
            // deleted.
            new FileOutputStream(str + "AccessTest").close();
            lastDirectory = str;
        } catch (Exception e2) {
            lastDirectory = context2.getApplicationContext().getExternalFilesDir(null) + "/";
        }
        return lastDirectory;
    }

    public static boolean isFileOpen(String str) {
        for (int i = 0; i < openedFiles.size(); i++) {
            // Matches only when str occurs after the first char of a stored path, such as a file
            // name inside a full path.
            if (((String) openedFiles.get(i)).indexOf(str) > 0) {
                return true;
            }
        }
        return false;
    }

    public static void listLogFiles(Context context2, ArrayList<CheckableItem> arrayList, FileFilter fileFilter) {
        int i = 0;
        try {
            arrayList.clear();
            File file = new File(getLogDirectory(context2));
            if (file.exists()) {
                File[] listFiles = file.listFiles(fileFilter);
                if (listFiles != null) {
                    // Sorted oldest first, and each item is then inserted at the front, so the
                    // list ends up newest first.
                    Arrays.sort(listFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                    while (true) {
                        int i2 = i;
                        if (i2 >= listFiles.length) {
                            break;
                        }
                        CheckableItem checkableItem = new CheckableItem();
                        File file2 = listFiles[i2];
                        checkableItem.file = file2;
                        // Sizes are truncated to int.
                        checkableItem.size = (int) file2.length();
                        arrayList.add(0, checkableItem);
                        i = i2 + 1;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void close3() {
        // The path is removed first, so isFileOpen stays accurate even when a close fails.
        openedFiles.remove(this.currentPath);
        try {
            if (this.writer != null) {
                this.writer.close();
            }
        } catch (IOException e) {
        } catch (Throwable th) {
            try {
                if (this.fileStream != null) {
                    this.fileStream.close();
                }
            } catch (IOException e2) {
            }
            this.writer = null;
            this.fileStream = null;
            throw th;
        }
        try {
            if (this.fileStream != null) {
                this.fileStream.close();
            }
        } catch (IOException e) {
        }
        this.writer = null;
        this.fileStream = null;
    }

    /**
     * Walks the array from index i, deleting entries until the remaining sizes in MB plus one new
     * file of maxFileMb fit within cleanupLimitMb plus 0.1. E.g. with files of 3, 2 and 1 MB,
     * maxFileMb 2 and a limit of 5: 6+2 exceeds 5.1, so the first file goes, and then 3+2 fits.
     * Deleted slots are set to null.
     */
    public final void removeOldFiles(File file[], int i) {
        if (file != null && i < file.length) {
            double d = 0.0d;
            for (int i2 = i; i2 < file.length; i2++) {
                if (file[i2] != null) {
                    d += file[i2].length();
                    file[i2].getName();
                }
            }
            // Delete the oldest files until the logs plus a new file fit in the limit
            if ((d / 1048576.0d) + this.maxFileMb > this.cleanupLimitMb + 0.1d) {
                if (file[i] != null) {
                    file[i].delete();
                }
                file[i] = null;
                removeOldFiles(file, i + 1);
            }
        }
    }

    public boolean open() {
        String str = "nmea.txt";
        StringBuilder sb = this.buffer;
        if (this.fileStream != null) {
            return true;
        }
        // Type 0 logs to .csv, type 1 to .gpx, and any other type to .nmea.txt.
        if (((TrackFormatWriter) this).type == 0) {
            str = "csv";
        } else if (((TrackFormatWriter) this).type == 1) {
            str = "gpx";
        }
        this.currentPath = buildFileName(this.context, str);
        // Recorded before the stream exists; close3 removes it again if opening fails.
        openedFiles.add(this.currentPath);
        File file = new File(getLogDirectory(this.context));
        if (file.exists()) {
            // The listing is taken before the new file is created, so it holds only earlier logs,
            // and .UBX files are left out.
            File[] listFiles = file.listFiles(new LogFileFilter(false));
            if (listFiles != null) {
                DelayedGattTask gattTask = new DelayedGattTask(this, 17, listFiles);
                Thread newThread = new Thread(gattTask, "LogRemoveThread");
                newThread.start();
            }
        } else {
            file.mkdirs();
        }
        this.bytesWritten = 0;
        this.pointCounter = 0;
        this.state = 0;
        try {
            this.fileStream = new FileOutputStream(this.currentPath);
            this.writer = new OutputStreamWriter(this.fileStream, "UTF-8");
            sb.setLength(0);
            writeHeader(sb);
            // The header goes through writeLimited, so with maxFileMb 0 the limit is 0 bytes and
            // opening fails with the log-space error.
            this.state = 1;
            return writeLimited(sb.toString());
        } catch (FileNotFoundException e) {
            if (e.getMessage() != null) {
                this.lastError = e.getMessage();
            }
        } catch (UnsupportedEncodingException e2) {
            if (e2.getMessage() != null) {
                this.lastError = e2.getMessage();
            }
        }
        // Failure path: releases anything that was opened and returns false with lastError set.
        close3();
        this.state = 0;
        return false;
    }

    public abstract void writeHeader(StringBuilder sb);

    public abstract void writeEntry(GnssDataParser gnssDataParser, StringBuilder sb);

    /**
     * Settings come from SignalInfo fields: satsVisible sets the interval, prnCount the file size
     * limit in MB, satsUsed the option bits, channels the cleanup limit, and hdop divided by 3.6
     * the minimum speed.
     */
    public final boolean start(SignalInfo signalInfo) {
        try {
            this.pointInterval = signalInfo.satsVisible;
            this.maxFileMb = signalInfo.prnCount;
            this.optionMask = signalInfo.satsUsed;
            this.cleanupLimitMb = signalInfo.channels;
            this.minSpeed = signalInfo.hdop / 3.6f;
            this.lastError = "";
            return open();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                this.lastError = e.getMessage();
            }
            return false;
        }
    }

    public final void finish() {
        // The closing flag blocks re-entry while the footer is being written.
        if (!this.closing) {
            this.closing = true;
            StringBuilder sb = this.buffer;
            sb.setLength(0);
            // Only GPX has a footer; other types write an empty string.
            switch (((TrackFormatWriter) this).type) {
                case 1:
                    if (this.state != 2) {
                        sb.append("</trkseg>\r\n");
                    }
                    sb.append("</trk>\r\n");
                    sb.append("</gpx>\r\n");
                    break;
            }
            writeRotating(sb.toString());
            this.state = 0;
            close3();
            this.closing = false;
        }
    }

    public final boolean writeRotating(String str) {
        StringBuilder sb = this.buffer;
        try {
            if (this.writer != null) {
                if (str.length() > 0) {
                    this.writer.write(str);
                    this.bytesWritten += str.length();
                }
                // Rotation point; e.g. maxFileMb 5 trips at 5,242,880 counted chars. The GPX
                // footer is then written without being counted, the file is closed, and a new
                // dated file is opened, and the result of that open is returned.
                if (this.bytesWritten >= this.maxFileMb * 1048576L) {
                    sb.setLength(0);
                    switch (((TrackFormatWriter) this).type) {
                        case 1:
                            if (this.state != 2) {
                                sb.append("</trkseg>\r\n");
                            }
                            sb.append("</trk>\r\n");
                            sb.append("</gpx>\r\n");
                            break;
                    }
                    this.writer.write(sb.toString());
                    close3();
                    this.state = 0;
                    return open();
                }
                return true;
            }
        } catch (IOException e) {
            if (e.getMessage() != null) {
                this.lastError = e.getMessage();
            }
        }
        return false;
    }

    public final boolean writeLimited(String str) {
        try {
            if (this.writer != null) {
                if (str.length() > 0) {
                    this.writer.write(str);
                    this.bytesWritten += str.length();
                }
                // Unlike writeRotating, reaching the limit here closes the file and fails instead
                // of rotating.
                if (this.bytesWritten >= this.maxFileMb * 1048576L) {
                    close3();
                    this.lastError = "Logging start error !\nLog space is full.";
                    return false;
                }
                return true;
            }
        } catch (IOException e) {
            if (e.getMessage() != null) {
                this.lastError = e.getMessage();
            }
        }
        return false;
    }

    public final void writeNmea(String str) {
        // Counts GGA sentences, read from chars 3 to 5 as in $GPGGA, so each count marks one
        // epoch.
        if (str.length() > 6) {
            if (str.substring(3, 6).equals("GGA")) {
                this.pointCounter++;
            }
        }
        // With an interval of 3, GGAs take the counter through 1, 2 and 3, and every sentence is
        // written while it is 3. The next GGA wraps it to 1, so every third epoch is kept whole.
        // Sentences before the first GGA are skipped.
        if (this.pointCounter > this.pointInterval) {
            this.pointCounter = 1;
        }
        if (this.pointInterval == this.pointCounter) {
            try {
                writeRotating(str);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    this.lastError = e.getMessage();
                }
            }
        }
    }

    public final boolean logPoint(GnssDataParser gnssDataParser) {
        StringBuilder sb = this.buffer;
        // Shares pointCounter with writeNmea; an interval below 1 never matches, so nothing is
        // ever written.
        this.pointCounter++;
        if (this.pointInterval == this.pointCounter) {
            try {
                this.pointCounter = 0;
                // A minSpeed of 0 turns off the speed check; otherwise the speed must exceed it.
                if (this.minSpeed == 0.0f || gnssDataParser.speed > this.minSpeed) {
                    sb.setLength(0);
                    writeEntry(gnssDataParser, sb);
                    return writeRotating(sb.toString());
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    this.lastError = e.getMessage();
                }
                return false;
            }
        }
        // Skipped points count as success.
        return true;
    }
}
