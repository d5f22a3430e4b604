/*
 * Reads and seeds the PPP engine configuration files in a given directory. readSettings parses
 * PPP_Engine.ini into a Setting and accepts only five known keys, returning null on any unknown
 * key, rejected value, or read or parse error. copyAssetFile writes one of four bundled asset
 * files into the directory, so it can create the file that readSettings later reads.
 */
package app.engine;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.drabefen.pppenginelib.Setting;

public abstract class EngineConfigIO {

    /**
     * Returns null for a null directory, a missing or unreadable file, or any invalid line.
     * Callers therefore get either a Setting built from every line or nothing.
     */
    public static Setting readSettings(String iniDirString) {
        if (iniDirString == null) {
            return null;
        }

        File file = new File(iniDirString, "PPP_Engine.ini");
        Setting result = new Setting();

        try (InputStream stream = Files.newInputStream(Paths.get(file.getPath()));
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is key=value with an optional ; comment, and only the text between the
                // first and second = is kept. A line without =, blank lines included, makes
                // parts[1] throw, which ends in null through the catch below.
                String[] parts = line.split("=");
                String key = parts[0].trim();
                String rawValue = parts[1];
                String valueBeforeComment = rawValue.split(";")[0];
                String value = valueBeforeComment.trim();

                switch (key) {
                    case "rover_antenna":
                        // Quotes are stripped before the Setting setter validates the value; a
                        // false result rejects the whole file.
                        if (!result.setRoverAntenna(value.replace("\"", ""))) {
                            return null;
                        }
                        break;

                    case "strs[0]":
                        int typeInt = Integer.parseInt(value);
                        Setting.StreamType selectedStream = null;
                        // Maps the numeric code to the enum constant with the same code; a code
                        // with no match rejects the file.
                        for (Setting.StreamType streamType : Setting.StreamType.values()) {
                            if (streamType.code == typeInt) {
                                selectedStream = streamType;
                                break;
                            }
                        }
                        if (selectedStream == null) {
                            return null;
                        }
                        // A repeated key overwrites the value set by its earlier line.
                        result.roverStreamType = selectedStream;
                        break;

                    case "paths[0]":
                        if (!result.setRoverPath(value.replace("\"", ""))) {
                            return null;
                        }
                        break;

                    case "mode":
                        int modeCode = Integer.parseInt(value);
                        Setting.Mode selectedMode = null;
                        for (Setting.Mode mode : Setting.Mode.values()) {
                            if (mode.code == modeCode) {
                                selectedMode = mode;
                                break;
                            }
                        }
                        if (selectedMode == null) {
                            return null;
                        }
                        result.mode = selectedMode;
                        break;

                    case "elmin":
                        if (!result.setElmin(Double.parseDouble(value))) {
                            return null;
                        }
                        break;

                    default:
                        // Any unrecognised key makes the whole file invalid.
                        return null;
                }
            }
        } catch (IOException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
            Log.e("a", e.getMessage());
            return null;
        }

        return result;
    }

    public static void copyAssetFile(Context context, String destinationDir, String assetFileName) {
        if (destinationDir == null || context == null) {
            return;
        }
        // Only these four names are copied; any other name returns without writing.
        if (!assetFileName.equals("PPP_Engine.ini")
                && !assetFileName.equals("PPP_Engine.atx")
                && !assetFileName.equals("PPP_Engine.dcb")
                && !assetFileName.equals("PPP_Engine.nav")) {
            return;
        }

        try (InputStream stream = context.getAssets().open(assetFileName);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            File destinationFile = new File(destinationDir, assetFileName);
            // Files.newBufferedWriter with no options creates or truncates the destination, so an
            // existing file is overwritten.
            try (BufferedWriter writer = Files.newBufferedWriter(
                    Paths.get(destinationFile.getPath()),
                    StandardCharsets.UTF_8
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Copies line by line, so line endings become the platform separator and the
                    // last line always ends with one.
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            // Failures are only logged, so the caller gets no signal and a partly written file may
            // remain.
            Log.e("a", "createFileFromAssets() : " + e.getMessage());
        }
    }
}
