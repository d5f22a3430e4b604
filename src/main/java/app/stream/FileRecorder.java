/*
 * Records accepted frames to a log file. start picks a file name, registers it in
 * TrackLogger.openedFiles, opens it and writes the header packet. handleMessage filters frames by
 * type and id and appends them, and stop closes and unregisters the file. isStopped and
 * isConnected follow whether the stream is open; the stopped flag only gates handleMessage.
 */
package app.stream;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.config.NtripStatus;
import app.config.TrackLogger;

import app.gnss.FrameHeader;
import app.gnss.StatePacket;

public final class FileRecorder implements DataStream {
    public FileOutputStream outputStream;
    public String errorMessage;
    public boolean stopped;
    public Context context;
    public StatePacket message;
    public String fileName;

    @Override
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public final boolean isStopped() {
        return this.outputStream == null;
    }

    @Override
    public final boolean start() {
        this.stopped = false;
        this.errorMessage = "";
        try {
            String logDir = TrackLogger.getLogDirectory(this.context);
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A missing message or a blank nameA gives a default name with the ubx extension.
            // Otherwise the trimmed nameA and nameB, joined by a hyphen, form the base name.
            if (this.message == null || new String(this.message.nameA).trim().equals("")) {
                this.fileName = TrackLogger.buildFileName(this.context, "ubx");
            } else {
                String base = new String(this.message.nameA).trim() + "-" + new String(this.message.nameB).trim();
                this.fileName = TrackLogger.buildUbxFileName(this.context, base);
            }

            TrackLogger.openedFiles.add(this.fileName);
            this.outputStream = new FileOutputStream(this.fileName);
            if (this.message != null) {
                // The header packet is encoded into a 512-byte buffer, and its length plus 8 bytes
                // are written. A failed write is only printed, and the file stays open.
                ByteBuffer buf = ByteBuffer.wrap(new byte[512]);
                this.message.encode(buf, false);
                try {
                    FileOutputStream out = this.outputStream;
                    byte[] data = buf.array();
                    int len = this.message.length + 8;
                    out.write(data, 0, len);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            if (e.getMessage() != null) {
                this.errorMessage = e.getMessage();
            }
        }
        return this.outputStream != null;
    }

    @Override
    public final boolean isConnected() {
        return this.outputStream != null;
    }

    @Override
    public final int getState() {
        return 0;
    }

    @Override
    public final boolean handleMessage(byte[] data, FrameHeader header, NtripStatus status) {
        // After stop, frames are dropped before any header check.
        if (this.stopped) return false;

        boolean isFrameTypeOk = false;
        // Type 2 frames with lengthLow 2 and lengthHigh 21, 19 or 115 pass outright, as does any
        // frame whose isValid is true.
        if (header.frameType == 2 && header.lengthLow == 2) {
            byte lenHigh = header.lengthHigh;
            if (lenHigh == 21 || lenHigh == 19 || lenHigh == 115) {
                isFrameTypeOk = true;
            }
        }
        if (!isFrameTypeOk && !header.isValid()) {
            // Type 4 frames pass by getLength: 4026, 4047, 4093, 4242, 4218, 4219, 4017 to 4024,
            // 4066 to 4068, and 4069 via the next test. For example, length 4020 falls in the
            // range and is written.
            if (header.frameType == 4) {
                int id = header.getLength();
                if (id == 4026 || id == 4047 || id == 4093 || id == 4242 || id == 4218 || id == 4219) {
                    isFrameTypeOk = true;
                } else {
                    switch (id) {
                        case 4017:
                        case 4018:
                        case 4019:
                        case 4020:
                        case 4021:
                        case 4022:
                        case 4023:
                        case 4024:
                            isFrameTypeOk = true;
                            break;
                        default:
                            switch (id) {
                                case 4066:
                                case 4067:
                                case 4068:
                                    isFrameTypeOk = true;
                                    break;
                            }
                            break;
                    }
                }
            }

            if (!isFrameTypeOk && (header.frameType != 4 || header.getLength() != 4069)) {
                boolean specialTypeA = false;
                // Type 2 frames with (1, 20) or (13, 3) are marked valid and written, and a frame
                // already marked valid with (1, 7) is written. All others are dropped.
                if (header.frameType == 2) {
                    if (header.lengthLow == 1 && header.lengthHigh == 20) {
                        specialTypeA = true;
                    } else if (header.lengthLow == 13 && header.lengthHigh == 3) {
                        specialTypeA = true;
                    }
                }
                if (specialTypeA) {
                    header.valid = true;
                } else if (header.valid && header.lengthLow == 1 && header.lengthHigh == 7) {
                    isFrameTypeOk = true;
                }

                if (!isFrameTypeOk && !specialTypeA) {
                    return false;
                }
            }
        }

        try {
            int writeLen;
            FileOutputStream out = this.outputStream;
            // The bytes written are extraA plus 8 for type 4 or 6 otherwise. For example, extraA
            // 20 on a type 4 frame writes 28 bytes from offset 0.
            int baseOffset = header.frameType == 4 ? 8 : 6;
            writeLen = header.extraA + baseOffset;
            out.write(data, 0, writeLen);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every path returns false, whether or not a frame was written.
        return false;
    }

    @Override
    public final void stop() {
        this.stopped = true;
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (IOException e) {
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
            } catch (IOException e2) {
            }
        } catch (Throwable th) {
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
            } catch (IOException e3) {
            } finally {
                this.outputStream = null;
            }
            throw th;
        }
        // Clearing the stream makes isStopped true; the file name then leaves openedFiles.
        this.outputStream = null;
        TrackLogger.openedFiles.remove(this.fileName);
    }
}
