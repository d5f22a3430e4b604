package app.config;

import android.content.Context;

import app.gnss.FileGroup;
import app.gnss.FixedText;
import app.ui2.ScheduledTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;

/**
 * SD card data logging for raw GNSS blocks.
 * 
 * Manages writing raw blocks to SD card with support for:
 * - Sequential writing (normal logging)
 * - Retransmitted block handling
 * - File creation and management
 * - Pending block tracking
 */
public final class SdCardLogger {

  /** Application context */
  public final Context context;

  /** Output file writer */
  public RandomAccessFile outputFile;

  /** Expected file size */
  public int expectedBlocks;

  /** Bytes written to file */
  public int bytesWritten;

  /** Collection of pending blocks */
  public final ArrayList pendingBlocks;

  /** Timer running the scheduled task */
  public Timer flushTimer;

  /** Last block received from unit */
  public int lastBlock;

  /** SD card data flushing flag */ 
  public boolean flushing;

  /** SD card data writing flag */
  public boolean writing;

  /** SD card data writing error message */
  public String errorMessage;

  /** SD card destination file name */
  public String fileName;

  /** SD card data writing task */
  public ScheduledTask flushTask;

  /** Create SD card logger with application context */
  public SdCardLogger(Context context) {
    this.context = context;
    outputFile = null;
    expectedBlocks = 0;
    bytesWritten = 0;
    pendingBlocks = new ArrayList();
    flushTimer = new Timer(true);
    flushing = false;
    writing = false;
    errorMessage = "";
    fileName = "";
    flushTask = null;
  }

  /**
   * Open output file; with resetCounters a new file is started
   */
  public final void openFile(FileGroup fileGroup, boolean resetCounters)
      throws FileNotFoundException {
    File logFile = new File(TrackLogger.getLogDirectory(context));
    if (!logFile.exists()) {
      logFile.mkdirs();
    }

    fileName = ((FixedText) fileGroup.entries.get(0)).getText();
    String path = TrackLogger.getLogDirectory(context) + fileName;
    // Canonical paths resolve "..", so a name pointing outside the log directory is rejected. An
    // IOException surfaces as FileNotFoundException.
    requireInsideDirectory(TrackLogger.getLogDirectory(context), path);
    // At open this is 1 (the header block). Later gaps are counted from here.
    lastBlock = fileGroup.count;

    // Only a reset deletes the old file. A retransmission open keeps earlier data and the pending
    // list.
    if (resetCounters) {
      File file = new File(path);
      if (file.exists()) {
        file.delete();
      }

      expectedBlocks = ((FixedText) fileGroup.entries.get(0)).length;
      bytesWritten = 0;
    }

    outputFile = new RandomAccessFile(path, "rw");

    if (resetCounters) {
      pendingBlocks.clear();
      errorMessage = "";
    }
  }

  /**
   * Ensure that the given path lies within the given directory
   */
  private static void requireInsideDirectory(String directory, String path)
      throws FileNotFoundException {
    try {
      String base = new File(directory).getCanonicalPath();
      // The trailing separator stops a sibling such as "logs2" from matching the prefix "logs".
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      String target = new File(path).getCanonicalPath();
      if (!target.startsWith(base)) {
        throw new FileNotFoundException("Invalid file name: " + path);
      }
    } catch (FileNotFoundException e) {
      throw e;
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
  }

  /**
   * Write regular block
   */
  public final int writeSequential(FileGroup fileGroup) {
    try {
      // The flush task starts on the first write, after 1 s, then runs every 3 s.
      if (flushTask == null) {
        flushing = false;
        flushTask = new ScheduledTask(this);
        flushTimer.schedule(flushTask, 1000, 3000);
      }

      writing = true;
      int count = fileGroup.count;
      if (count == 1) {
        openFile(fileGroup, true);
      } else {
        ArrayList someList = pendingBlocks;
        if (count == 0) {
          if (someList.size() == 0) {
            try {
              flushTimer.cancel();
              flushTimer = null;
            } catch (Exception e) {
              // Ignore exception
            }
          }

          // The result is 0 when every block arrived, or 4 if some are still pending
          // retransmission; a file of another size than announced gives 2.
          int resultCode = someList.size() == 0 ? 0 : 4;
          if (resultCode == 0 && (outputFile.length() != expectedBlocks
              || bytesWritten != expectedBlocks)) {
            errorMessage = "SD Data error size mismatch";
            resultCode = 2;
          }

          outputFile.close();
          outputFile = null;

          return resultCode;
        }

        if (outputFile != null) {
          byte[] dataArray = fileGroup.payload;
          // Data blocks start at count 2 and are 987 bytes each. For example, count 5 seeks to 3 *
          // 987 = 2961.
          outputFile.seek(987 * (count - 2));
          outputFile.write(dataArray, 0, fileGroup.payloadLength);
          bytesWritten += fileGroup.payloadLength;

          // Skipped counts are queued for retransmission. For example, lastBlock 3 and count 6
          // queue 4 and 5.
          for (int i = lastBlock + 1; i < count; i++) {
            someList.add(i);
          }

          lastBlock = count;
        }
      }

      return 1;
    } catch (Exception err) {
      errorMessage = "SD Data error " + err.getMessage();

      return 2;
    }
  }

  /**
   * Write retransmitted block
   * 
   * The block must be one of the pending blocks.
   */
  public final int writeRetransmitted(FileGroup fileGroup) {
    try {
      if (flushTask == null) {
        flushing = false;
        flushTask = new ScheduledTask(this);
        flushTimer.schedule(flushTask, 1000, 3000);
      }

      writing = true;
      int blockId = fileGroup.count;
      if (blockId == 1) {
        openFile(fileGroup, false);
      } else {
        ArrayList someList = pendingBlocks;
        if (blockId == 0) {
          if (someList.size() == 0) {
            try {
              flushTimer.cancel();
              flushTimer = null;
            } catch (Exception e) {
            }
          }

          int resultCode = someList.size() == 0 ? 0 : 4;
          if (resultCode == 0 && (outputFile.length() != (long) expectedBlocks
              || bytesWritten != expectedBlocks)) {
            errorMessage = "SD Data error size mismatch";
            resultCode = 2;
          }

          outputFile.close();
          outputFile = null;

          return resultCode;
        }

        if (outputFile != null) {
          byte[] dataArray = fileGroup.payload;
          outputFile.seek((blockId - 2) * 987);
          outputFile.write(dataArray, 0, fileGroup.payloadLength);
          bytesWritten += fileGroup.payloadLength;

          boolean isAdded = false;
          // Walking backward keeps indices valid while removing, and every duplicate entry is
          // removed.
          for (int myIndex = someList.size() - 1; myIndex >= 0; myIndex--) {
            if (((Integer) someList.get(myIndex)).intValue() == blockId) {
              someList.remove(myIndex);
              isAdded = true;
            }
          }

          // The block has already been written when this check runs; only the return code reports
          // the bad sequence.
          if (!isAdded) {
            throw new Exception("Bad sequence error!");
          }
        }
      }

      return 1;
    } catch (Exception error) {
      errorMessage = "SD Data error " + error.getMessage();

      return 2;
    }
  }
}
