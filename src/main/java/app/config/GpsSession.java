/*
 * Runs one receiver session on this Handler's looper. handleMessage connects over Bluetooth with
 * retries and runs the fixTimer startup, then runSession builds the NTRIP client, server,
 * composite and file outputs, loggers, mock providers and sensors before runPositionLoop reads
 * frames until the link ends. Each frame is decoded by a Solver, corrected, logged, published into
 * shared GpsService state such as portConfig, statusCache and bluetoothStatus, and forwarded to
 * every active output. PPP engine text lines go back through the same decode loop. Through
 * NtripCallback, onRtcmData writes incoming corrections to the receiver and buildGgaSentence
 * reports the current position to the caster.
 */
package app.config;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.garmerix.jaltetor.gnss.ntrip.NtripCallback;
import jp.garmerix.jaltetor.gnss.ntrip.NtripClient;
import jp.garmerix.jaltetor.gnss.ntrip.NtripRtkSource;
import jp.garmerix.jaltetor.gnss.ntrip.NtripServerSource;
import jp.garmerix.jaltetor.gnss.ntrip.NtripSourceBase;
import jp.garmerix.jaltetor.gnss.ntrip.NtripStreamSource;
import jp.garmerix.jaltetor.gnss.ntrip.WifiConnector;
import jp.garmerix.jaltetor.gnss.ntrip.WifiJoiner;
import jp.co.drabefen.pppenginelib.PPPService;
import jp.co.drabefen.pppenginelib.Setting;

import app.bluetooth.BluetoothConnection;
import app.color.MockLocationSetup;
import util.NumberParser;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import app.gnss.AckMessage;
import app.gnss.ChannelList;
import app.gnss.ExtendedLocation;
import app.gnss.FileGroup;
import app.gnss.FlagMessage;
import app.gnss.FrameHeader;
import app.gnss.GnssDataParser;
import app.gnss.NavState;
import app.gnss.NmeaLineBuffer;
import app.gnss.NmeaUtil;
import app.gnss.OffsetInfo;
import app.gnss.FileDldStat;
import app.gnss.SessionMessage;
import app.layers.GeoSettings;
import app.layers.MeshTileManager;
import app.maps.util.ParcelUtils;
import app.menu.CoordinateHelper;
import status.GpsFixState;
import status.PositionFixEvent;
import app.stream.CompositeStream;
import app.stream.DataStream;
import app.stream.FileRecorder;
import app.stream.TcpClientSource;
import app.stream.UsbSerialDriver;
import app.window.insets.ContentInfoCompatImpl;
import jp.garmerix.jaltetor.gnss.ntrip.LocationApi31;
import app.ui3.Solver;

/** Обработчик GPS-сессии: подключение к приёмнику, разбор фреймов и пересылка данных */
public final class GpsSession extends Handler implements NtripCallback {

    // ── Поля экземпляра ─────────────────────────────────────────────

    public final GpsService service;

    // Состояние сессии
    public boolean inAttempt, pppStarting, inputHeld, sessionClosing;

    // Статус
    public static final int DEFAULT_STATE = 0;
    /**
     * Holds the last gpsDevice.connect result. connectWithRetry retries while it is 1001 and
     * counts only 1000 as connected. handleMessage reports a nonzero value through notifyState
     * when autoConnect is 0.
     */
    public int resultCode = 0;

    // Парсеры и клиенты
    public DataStream casterClient;
    /**
     * trackLogWriter is the user track log that openLogFile opens and closeLogger releases.
     * secondaryLogger is the type-2 writer that refreshLogMode opens; the loop writes raw NMEA
     * text into it.
     */
    public TrackFormatWriter trackLogWriter, secondaryLogger;
    /**
     * File recorder created by startOutputClient when navState.hasMsgRoute(). It receives raw
     * receiver frames together with statusCache.
     */
    public FileRecorder auxClient;
    /**
     * Output built by startCompositeClient from outputFlags bits 0x04 (USB serial) and 0x02 (TCP).
     * It also carries reference-position sentences from onRtcmData.
     */
    public CompositeStream compositeClient;
    /**
     * Output built by ensureServerClient from outputFlags bits 0x10 and 0x08. updateStatusText
     * reads its state when statusCache is not in mode 1.
     */
    public DataStream serverClient;
    /**
     * Created at most once per runPositionLoop entry. When ntripOn is set it receives every raw
     * frame first, and its text lines re-enter the decode loop. runSession's cleanup stops it and
     * clears the pppStarting guard.
     */
    public MadocaForwarder pppEngine;
    /**
     * Reused for every acknowledgement frame. After each parse it holds the last ackClass, ackId
     * and accepted values.
     */
    public final AckMessage configParser;
    /**
     * Holds the last parsed receiver flags. A flags value of exactly 1 sets inputHeld, and
     * onRtcmData then stops writing corrections to the receiver.
     */
    public final FlagMessage statusParser;
    /**
     * Recreated on each runPositionLoop entry, so decoder state and the time converter base start
     * fresh for every connection.
     */
    public Solver solver;
    /**
     * Header that wraps the reference-position sentences onRtcmData sends to compositeClient. It
     * exists only when initPositionFilters sees ubxSatRate above 0, with frameType 0x01 and extraA
     * holding the sentence length.
     */
    public FrameHeader frameBuffer;

    // Позиция
    public long lastFixTime;
    /**
     * Mesh tile model chosen by initPositionFilters from the message profile. When it is null, the
     * loop skips prepareLookup for each fix.
     */
    public MeshTileManager ionoModel;
    /**
     * Base-station position decoder fed by RTCM 1005/1006 from both the NTRIP stream and the
     * receiver's own type-3 frames. When it is null, base positions are ignored.
     */
    public NavState rtcmMessage;

    // Имитация местоположения
    public final MockLocationSetup mockLocation;

    /**
     * Parsed only when it is non-null and a nav frame has lengthLow 0x06 and lengthHigh -85. The
     * constructor leaves it null.
     */
    public FileDldStat rangeParser;
    /**
     * Geoid correction helper. initPositionFilters keeps it only when GeoSettings enables the
     * Japan geoid; otherwise it is null and fixes go uncorrected.
     */
    public CoordinateHelper augmenter;

    /**
     * Builds the mock-location setup from the system LocationManager and the fused location
     * client. All client, logger and parser references start null so the lifecycle methods create
     * them on demand. The looper passed in decides which thread runs handleMessage and therefore
     * the whole blocking session.
     */
    public GpsSession(GpsService service, Looper looper) {
        super(looper);
        this.service = service;

        Context context = service.context;
        MockLocationSetup mockSetup = new MockLocationSetup();
        mockSetup.locator = null;
        mockSetup.providerMask = 0;

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mockSetup.locationManager = locationManager;

        List<String> providers = locationManager.getAllProviders();
        for (int i = 0; i < providers.size(); i++) {
            String providerName = providers.get(i);
        }

        // The fused client is stored for setupTestProviders, where outputMode bit 8 switches it
        // into mock mode.
        FusedLocationProviderClient locator = LocationServices.getFusedLocationProviderClient(context);
        mockSetup.locator = locator;

        mockLocation = mockSetup;

        // Клиентские ссылки и парсеры
        casterClient = null; trackLogWriter = null; secondaryLogger = null; auxClient = null;
        compositeClient = null; serverClient = null; pppEngine = null;
        configParser = new AckMessage(); statusParser = new FlagMessage(0);

        // Флаги сессии
        inAttempt = false; pppStarting = false; inputHeld = false; sessionClosing = false;

        // Позиция
        lastFixTime = 0L; ionoModel = null; rtcmMessage = null; augmenter = null;
        frameBuffer = null; rangeParser = null;
    }

    /**
     * The NTRIP side calls this for a position report. It returns an empty string while portConfig
     * has no position, so callers must cope with having nothing to send.
     */
    @Override
    public final String buildGgaSentence() {
        String sentence = "";
        if (service.portConfig.hasPosition()) {
            GnssDataParser parser = service.portConfig;
            // The six fields are read under the parser's monitor so they come from one fix rather
            // than a mix of old and new values.
            synchronized (parser) {
                double latitude = parser.latitude;
                double longitude = parser.longitude;
                int fixFlags = parser.fixFlags;
                int satellitesUsed = parser.satellitesUsed;
                double altitude = parser.altitude;
                double ellipsoidHeight = parser.ellipsoidHeight;

                // The time field comes from the device clock, formatted in the default time zone,
                // not from the fix. HDOP is fixed at 1.0. The altitude field gets ellipsoidHeight
                // and the separation field gets altitude minus ellipsoidHeight; for example,
                // altitude 60.0 and ellipsoidHeight 20.0 give "20.000,M,40.000,M".
                Date now = new Date();
                // Форматируем компоненты GGA: время из системных часов, координаты и высоты из позиции.
                String body = String.format(Locale.US,
                        "$GPGGA,%s,%.7f,%s,%.7f,%s,%d,%02d,1.0,%.3f,M,%.3f,M,,",
                        new SimpleDateFormat("HHmmss.SS", Locale.getDefault()).format(now),
                        NmeaUtil.toDegreesMinutes(latitude), latitude >= 0.0 ? "N" : "S",
                        NmeaUtil.toDegreesMinutes(longitude), longitude >= 0.0 ? "E" : "W",
                        NmeaUtil.mapFixType(fixFlags), satellitesUsed,
                        ellipsoidHeight, altitude - ellipsoidHeight);

                // Считаем XOR-контрольную сумму между $ и *, добавляем её и
                // CRLF.
                int checksum = 0;
                // Starting at index 1 skips the leading '$'. The body has no '*' yet, so every
                // remaining character is included. The result is printed as two uppercase hex
                // digits; for example, 0x4A gives "*4A" followed by CRLF.
                for (int index = 1; index < body.length(); index++) {
                    checksum ^= body.charAt(index);
                }
                sentence = body + "*" + String.format("%02X\r\n", checksum);
            }
        }
        return sentence;
    }

    /**
     * Receives one correction frame from the NTRIP source. It updates per-message statistics,
     * decodes the base position, sends MADOCA-typed frames to the PPP engine and writes the rest
     * to the receiver. It returns false when the service is not running, input is held, the
     * session is closing or any step throws.
     */
    @Override
    public final boolean onRtcmData(byte[] bytes, int length) {
        GpsService gps = service;
        if (!gps.running) return false;
        try {
            NtripStatus status = gps.statusCache;

            int messageType;
            int messageLength;
            // A leading 0xB5 byte marks the frame as u-blox. It is given the fixed type 10403 and
            // length 272 for the statistics, whatever its real size.
            if ((bytes[0] & 0xFF) == 0xB5) {
                // Фрейм u-blox
                messageType = 10403;
                messageLength = 272;
            } else {
                // Фрейм RTCM: тип — старшие 12 бит четвёртого и пятого байтов,
                // длина — поле длины + 6 байт.
                messageType = ((bytes[3] & 0xFF) << 8 | bytes[4] & 0xF0) >> 4;
                messageLength = ((bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF) + 6;
            }
            // Only types 1001 to 4999 and the u-blox type 10403 are counted. Type 1000 or 5000
            // updates no statistics but is still forwarded below.
            if (messageType > 1000
                    && (messageType < 5000 || messageType == 10403)) {
                status.updateSatellite(messageType, messageLength);
            }
            // Caster state and error text are copied into statusCache on every frame, so the
            // status shown stays current while data flows.
            DataStream casterStream = gps.handler.casterClient;
            if (casterStream != null) {
                gps.statusCache.setState(casterStream.getState(), false);
                gps.statusCache.message = gps.handler.casterClient.getErrorMessage();
            }

            // Декодируем позицию базовой станции, когда приходит 1005/1006.
            if (messageType == 1005 || messageType == 1006) {
                if (rtcmMessage != null) {
                    rtcmMessage.parseFrame(bytes, length, messageType == 1006);
                }
                // ubxSender gets the base position only once rtcmMessage has decoded one, so its
                // onInfo never sees an empty station.
                if (gps.ubxSender != null && !gps.ubxSender.finished
                        && rtcmMessage != null && rtcmMessage.hasLastPosition) {
                    gps.ubxSender.onInfo(rtcmMessage);
                }
                // Пересылаем позицию опорной станции в составной канал.
                if (gps.navState.msgMasks.ubxSatRate > 0
                        && compositeClient != null && frameBuffer != null && rtcmMessage != null) {
                    // extraA carries the sentence length so compositeClient knows how many bytes
                    // of the array are valid. frameBuffer is shared, so each sentence overwrites
                    // the previous length.
                    byte[] refSentence = rtcmMessage.toRefPosSentence().getBytes();
                    frameBuffer.extraA = (short) refSentence.length;
                    compositeClient.handleMessage(refSentence, frameBuffer,
                            gps.statusCache);
                }
            }
            // Трафик MADOCA: передаём PPP-движку и выходим.
            if (pppEngine != null && messageType == 10403) {
                // MADOCA data goes only to the PPP engine and never to the receiver. Because this
                // check runs before the inputHeld test, those frames keep flowing even while input
                // is held.
                pppEngine.sendMadocaBytes(bytes, length);
                return true;
            }
            // Returning false tells the NTRIP source the frame was not delivered while the
            // receiver asks to hold input or the session is being closed.
            if (inputHeld || sessionClosing) return false;

            // Пересылаем байты в приёмник по прямому каналу BT.
            BluetoothConnection conn = gps.gpsDevice;
            // When the connection is paused the frame is dropped, yet the method still returns
            // true.
            if (!conn.paused) {
                conn.outputStream.write(bytes, 0, length);
                conn.outputStream.flush();
            }
        } catch (Exception error) {
            // Any failure ends here with false, including an array shorter than five bytes, which
            // throws on the header reads.
            error.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Used when nmeaOnAfterConnect is set. It clears pending input, resets send and tracking
     * state, fires the start command, then waits 3 s before clearing running and disconnecting.
     * stopRequested tells the data holder to finish.
     */
    public final void stopSession() {
        GpsService gps = service;
        // Очищаем входной буфер BT
        try {
            // A failing reset is ignored so the rest of the shutdown still runs.
            gps.gpsDevice.inputStream.reset();
        } catch (Exception ignored) {
        }
        gps.navState.updateSendFlag(true, false);
        gps.fixTimer.reset();
        gps.fixTimer.stopTracking();
        // false means the start command, if one is configured, is posted with no delay.
        scheduleDelayedStart(false);
        BluetoothConnection.sleep(3000);
        gps.running = false;
        gps.gpsDevice.disconnect();
        if (gps.dataHolder != null) gps.dataHolder.stopRequested = true;
    }

// ── Жизненный цикл сессии ────────────────────────────────────────

    public final boolean startCompositeClient() {
        GpsService gps = service;
        // Any nonzero bit in 0x06 enables composite output. An existing composite is always
        // stopped and rebuilt, so every call restarts the USB and TCP outputs even when the
        // settings have not changed.
        if ((gps.navState.outputFlags & 0x06) != 0) {
            if (compositeClient != null) {
                compositeClient.stop();
                compositeClient = null;
            }
            if (compositeClient == null) {
                CompositeStream composite = new CompositeStream();
                composite.streams = new ArrayList<>();
                if ((gps.navState.outputFlags & 0x04) > 0) {
                    UsbSerialDriver usb = new UsbSerialDriver(gps.context, gps.navState.serialPortA);
                    composite.streams.add(usb);
                }
                if ((gps.navState.outputFlags & 0x02) != 0) {
                    MockLocationSetup tcpConfig = gps.navState.tcpServerConfig;
                    TcpClientSource tcp = new TcpClientSource((String) tcpConfig.host, tcpConfig.port);
                    composite.streams.add(tcp);
                }
                // If no stream was added, nothing is started and the result reports whether a
                // composite already exists.
                if (composite.streams.size() <= 0) return compositeClient != null;
                compositeClient = composite;
            } else if (!compositeClient.isStopped()) {
                // Уже запущен, ничего не делать
                return compositeClient != null;
            }
            // notifyState 109 is sent only when start succeeds. The field stays set even if start
            // fails, so the return value tells whether the object exists, not whether it started.
            if (compositeClient.start()) gps.notifyState(109, gps.navState.outputFlags);
        } else {
            // With both output bits clear, any running composite is stopped and dropped.
            if (compositeClient != null) {
                compositeClient.stop();
                compositeClient = null;
            }
        }
        return compositeClient != null;
    }

    /**
     * Copies the paired device into gpsDevice, then connects once and retries while the result is
     * 1001 and the service runs. For example, connectionRetryNum 3 makes up to four connect calls,
     * with progress codes 102 carrying 1, then 1, 2 and 3.
     */
    public final boolean connectWithRetry() {
        boolean connected = false;
        resultCode = 0;
        GpsService gps = service;
        ReceiverSettings settings = gps.navState;
        int attempts = settings.connectionRetryNum;
        settings.loadBluetoothPairing();
        // A BLE pairing uses the address as both name and address.
        if (settings.pairedIsBle) {
            gps.gpsDevice.deviceName = settings.pairedDeviceAddress;
            gps.gpsDevice.deviceAddress = settings.pairedDeviceAddress;
        } else {
            gps.gpsDevice.deviceName = settings.pairedDeviceName;
            gps.gpsDevice.deviceAddress = settings.pairedDeviceAddress;
        }
        // A retry count of 0 or less still allows one retry. In that case the progress code
        // reports connectionRetryNum minus attempts, which is 0 for a setting of 0.
        if (attempts < 1) attempts = 1;
        gps.sendCodes(102, 1);
        gps.gpsDevice.cancelled = false;
        // If the service has already stopped, no connection is tried. resultCode stays 0, which
        // handleMessage treats as nothing to report.
        if (gps.running) {
            resultCode = gps.gpsDevice.connect(
                    gps.navState.btPort,gps.navState.btSecure
            );
            while (attempts > 0 && resultCode == 1001 && gps.running) {
                attempts--;
                gps.sendCodes(102, gps.navState.connectionRetryNum - attempts);
                BluetoothConnection.sleep(100);
                resultCode = gps.gpsDevice.connect(
                        gps.navState.btPort,gps.navState.btSecure
                );
            }
            connected = (resultCode == 1000);
        }
        return connected;
    }

    /**
     * Reads four octets of a colon-separated address at fixed offsets. For example,
     * "12:34:56:78:9A:BC" gives "12789ABC". The address must have that exact layout, or substring
     * or parseInt throws. ensureServerClient uses the result as the mountpoint in business mode.
     */
    public final String formatDeviceCode() {
        String code = "";
        Object[] args = {
            Integer.parseInt(service.gpsDevice.getAddress().substring(0, 2), 16),
            Integer.parseInt(service.gpsDevice.getAddress().substring(9, 11), 16),
            Integer.parseInt(service.gpsDevice.getAddress().substring(12, 14), 16),
            Integer.parseInt(service.gpsDevice.getAddress().substring(15, 17), 16)
        };
        code = String.format("%02X%02X%02X%02X", args);
        service.statusCache.statusText = code;
        return code;
    }

    /**
     * Sets up every output before entering the frame loop, so the first frame already reaches all
     * channels. The return value drives handleMessage: 101 reconnects, 0 means cancelled, 100
     * means a SecurityException (for example, from mock providers) and 104 means any other
     * failure.
     */
    public final int runSession() {
        // Весь блок инициализации сессии
        MockLocationSetup mock = mockLocation;
        GpsService gps = service;
        try {
            // Both NTRIP methods stop and recreate an existing client. Each session therefore
            // starts with fresh connections.
            ensureNtripClient();
            ensureServerClient();
            startCompositeClient();
            startOutputClient(false);
            refreshLogMode();
            setupTestProviders();
            configureSensors();
            scheduleDelayedStart(true);
            // Opens a new track segment right before frames arrive. flushLogger in the cleanup
            // closes it, so each connection forms its own segment.
            finishLogger();
            return runPositionLoop(mock);
        } catch (SecurityException error) {
            GpsService.sendErrorCode(gps, 100, "");
            BluetoothConnection.sleep(1000);
            return 100;

        } catch (Exception error) {
            reportError(error);

        } finally {
            // This cleanup runs on every exit, including a normal return from runPositionLoop. It
            // flushes satellite data, reports state 203/4, closes the segment, removes mock
            // providers, stops every client and unregisters sensors.
            gps.satelliteConfig.flush();
            gps.notifyState(203, 4);
            flushLogger();
            if (mock != null) mock.reset();
            stopCasterClient();
            if (serverClient != null) { serverClient.stop(); serverClient = null; }
            if (compositeClient != null) { compositeClient.stop(); compositeClient = null; }
            // Clearing pppStarting together with the engine lets the next runPositionLoop try to
            // start PPP again.
            if (pppEngine != null) { pppEngine.stopService(); pppStarting = false; pppEngine = null; }
            if (auxClient != null) { auxClient.stop(); auxClient = null; }
            gps.statusListener.release();
            gps.bluetoothStatus.fixEvent.active = false;
        }
        return 104;
    }

    /**
     * Reports code 104 with the exception message, or with toString when the message is null. Any
     * exception thrown while reporting is swallowed so it cannot replace the original failure
     * path.
     */
    public final void reportError(Exception error) {
        try {
            String errorMessage = (error.getMessage() != null)
                ? error.getMessage() : error.toString();
            GpsService.sendErrorCode(service, 104, errorMessage);
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            sw.toString();
        } catch (Exception ex) {
            // ignore nested exception
        }
    }

// ── Инициализация сессии ─────────────────────────────────────────

    @Override
    public final void handleMessage(Message msg) {
        // The message's fields are never read: any message runs the whole connect, run and retry
        // cycle on the looper thread and blocks it until the session ends.
        GpsService gps = service;

        try {
            gps.running = true;
            inAttempt = false;
            gps.cancelNotifications();

            // The track log is opened once per handleMessage, before any connection, and survives
            // reconnects. Once closeLogger runs inside the loop, it stays closed until the next
            // handleMessage.
            openLogFile();
            gps.sbasConfig.items.clear();
            boolean connected;
            // Counts consecutive failed connection rounds. It is reset after a successful
            // connection and used to cap retries when autoConnect is 1.
            int partNumber = 0;

            // Внешний цикл — повторное подключение
            retryLoop:
            while (gps.running) {

                // inAttempt is true only while connecting. The finally clears it even if
                // connectWithRetry throws.
                try { inAttempt = true; connected = connectWithRetry(); }
                finally { inAttempt = false; }

                if (connected) {
                    BluetoothConnection.sleep(500);
                    ContentInfoCompatImpl commands = gps.extras;
                    // Pending UI commands are cleared under their lock before startup so commands
                    // queued for an earlier connection are not replayed.
                    synchronized (commands) {
                        commands.source = 0;
                        ((Map) commands.linkUri).clear();
                    }
                    gps.sendCodes(7, 0);
                    PositionFixEvent pendingEvent = gps.bluetoothStatus.fixEvent;
                    if (pendingEvent.pending) {
                        pendingEvent.pending = false;
                        pendingEvent.publish();
                    }
                    // Startup codes: 1 notifies 103 and leaves the loop with running still true;
                    // 2, 3 and 6 stop with 105, 119 and 127; 4 marks the fix event pending; 5
                    // reconnects; any other value proceeds to the session.
                    int startupResult = gps.fixTimer.performStartup(gps.context, gps);
                    if (gps.fixTimer.getDeviceStatus() != null)
                        gps.bluetoothStatus.deviceInfo = gps.fixTimer.getDeviceStatus();

                    if (startupResult == 1) {
                        gps.notifyState(103, DEFAULT_STATE);
                        break;
                    }
                    if (startupResult == 2) {
                        gps.running = false;
                        gps.notifyState(105, DEFAULT_STATE);
                        break;
                    }
                    if (startupResult == 3) {
                        gps.running = false;
                        gps.notifyState(119, DEFAULT_STATE);
                        break;
                    }
                    if (startupResult == 4) {
                        PositionFixEvent fe = gps.bluetoothStatus.fixEvent;
                        if (!fe.pending) { fe.pending = true; fe.publish(); }
                    } else if (startupResult == 6) {
                        gps.running = false;
                        gps.notifyState(127, DEFAULT_STATE);
                        break;
                    } else if (startupResult == 5) {
                        // The continue skips the autoConnect wait below, so code 5 reconnects
                        // after only the 3 s pause.
                        gps.gpsDevice.disconnect();
                        BluetoothConnection.sleep(3000);
                        partNumber = 0;
                        continue;
                    }
                    GpsService.refreshStatus(gps);
                    if (!gps.running) break;

                    // When the fixTimer session is active and mode 0x27 matches, bits 0x18 are
                    // added to receiverCode before the loop reads it.
                    if (gps.fixTimer.isSessionActive() && gps.navState.isMode(0x27))
                        gps.navState.receiverCode |= 0x18;

                    ReceiverSettings currentSettings = gps.navState;
                    // In this mode the session stops straight after connecting and no frames are
                    // processed.
                    if (currentSettings.nmeaOnAfterConnect) {
                        stopSession();
                        break;
                    }
                    if (currentSettings.isRzsD) BluetoothConnection.sleep(3000);

                    gps.sendCodes(1000, DEFAULT_STATE);
                    BluetoothConnection device = gps.gpsDevice;
                    // The read timeout is 30 s with assisted GNSS and 20 s otherwise.
                    // runPositionLoop drops it back to defaultTimeout once 120 s have passed since
                    // timeoutStart.
                    int timeout = gps.navState.assistedGnss ? 30000 : 20000;
                    device.timeoutStart = System.currentTimeMillis();
                    device.timeout = timeout;

                    // Входим в блок сессии
                    int sessionResult = runSession();
                    gps.gpsDevice.disconnect();
                    // Only 101, a link that ended without cancel, goes on to the reconnect logic.
                    // 0, 100 and 104 leave the loop.
                    if (sessionResult != 101) break;

                    partNumber = 0;

                } else {
                    ReceiverSettings settings = gps.navState;
                    partNumber++;
                    // Connection failures are reported to the user only when auto-connect is off.
                    // With auto-connect on, the retry continues silently.
                    if (settings.autoConnect == 0 && gps.running && resultCode != 0)
                        gps.notifyState(resultCode, DEFAULT_STATE);
                }

                // autoConnect 0 allows a single round. With 1, the loop stops after the eleventh
                // consecutive failure. Otherwise the wait is autoConnect × 2 half-second sleeps,
                // for example 5 gives 5 s, and running is checked every 500 ms so a stop is seen
                // quickly.
                int autoConnect = gps.navState.autoConnect;
                if (autoConnect == 0) {
                    gps.running = false;
                    break retryLoop;
                }
                if (gps.running) {
                    if (autoConnect == 1 && partNumber > 10) {
                        gps.running = false;
                        break retryLoop;
                    }

                    gps.sendCodes(12, 1);

                    int i = 0;
                    while (i < gps.navState.autoConnect * 2 && gps.running) {
                        BluetoothConnection.sleep(500);
                        i++;
                    }
                }
            }

        } catch (Exception error) {
            reportError(error);

        } finally {
            // Завершаем логгирование
            closeLogger();
            // Teardown runs however the loop ended. runSession's cleanup may already have stopped
            // auxClient, and refreshLogMode may have dropped secondaryLogger.
            if (secondaryLogger != null) { secondaryLogger.finish(); }
            if (auxClient != null) { auxClient.stop(); }

            secondaryLogger = null;
            auxClient = null;

            if (gps.gpsDevice != null) gps.gpsDevice.disconnect();
            GpsService.shutdownService(gps);
        }
    }

// ── Фильтры позиции ──────────────────────────────────────────────

    public final void initPositionFilters() {
        GpsService gps = service;

        // 1. Модель по профилю сообщений
        int prof = gps.navState.getMsgProfile() & 0x03;

        boolean useGroundAug =
                (prof == 2 || prof == 1)
                        && (gps.navState.getMsgProfile() & 0x04) == 0
                        && !gps.navState.gnssState.isNtripServer();

        if (useGroundAug) {
            ionoModel = MeshTileManager.getInstance(gps.context);
        } else {
            ionoModel = null;
        }

        // 2. Парсер фреймов опорной точки
        if (gps.navState.msgMasks.ubxSatRate > 0
                && !gps.navState.gnssState.isNtripServer()) {
            // With ubxSatRate above 0 and no NTRIP server mode, a type-0x01 header and a decoder
            // are made so onRtcmData can send base-position sentences. Otherwise a decoder alone
            // exists only for RWS receivers, or when the mesh model is on with stationPosInfo 1.
            frameBuffer = new FrameHeader();
            frameBuffer.frameType = 0x01;
            rtcmMessage = new NavState();
        } else if (gps.navState.isRwsReceiver
                || (ionoModel != null
                && gps.navState.gnssState.stationPosInfo == 1)) {
            rtcmMessage = new NavState();
        } else {
            rtcmMessage = null;
        }

        // 3. Помощник геоида
        augmenter = new CoordinateHelper(9);
        ((GeoSettings) augmenter.extra).loadPreferences(gps.context);
        // The geoid is initialised before the preference check. The helper is kept only when
        // useJapanGeoid is set, and a null augmenter makes the loop skip geoid correction.
        augmenter.initGeoid();
        if (!((GeoSettings) augmenter.extra).useJapanGeoid) augmenter = null;
    }

    public final void openLogFile() {
        // Открытый логгер сначала закрываем
        if (trackLogWriter != null) closeLogger();
        // logConfig.quality selects the format: 1 opens TrackFormatWriter type 0, 2 opens type 1,
        // 3 opens ExtendedGpxWriter type 1, and 0 or less opens nothing. The published status code
        // is the quality when the writer started, and 0 otherwise.
        GpsService gps = service;
        int logMode = gps.navState.logConfig.quality;
        boolean started;
        if (trackLogWriter == null && logMode > 0) {
            if (logMode == 1)
                trackLogWriter = new TrackFormatWriter(gps.context, 0);
            else if (logMode == 2)
                trackLogWriter = new TrackFormatWriter(gps.context, 1);
            else if (logMode == 3)
                trackLogWriter = new ExtendedGpxWriter(gps.context, 1);

            started = trackLogWriter.start(gps.navState.logConfig);
            // A start failure is reported only when the writer recorded an error text.
            if (!started && !trackLogWriter.lastError.equals(""))
                GpsService.sendErrorCode(gps, 104, trackLogWriter.lastError);
        } else {
            started = trackLogWriter != null;
        }
        gps.bluetoothStatus.fixState.statusCode =
                !started ? 0 : logMode;
        gps.bluetoothStatus.fixState.publish(); // the main screen's log status shows the track format
    }

    public final void configureSensors() {
        // Sensor fusion is on when dmpFlags bit 0x01 or 0x02 is set outside NTRIP server mode. Bit
        // 0x01 sets smoothingEnabled and bit 0x02 sets speedGating.
        ReceiverSettings settings = service.navState;
        if ((settings.dmpFlags & 0x01) != 0
                && !settings.gnssState.isNtripServer()
            || (settings.dmpFlags & 0x02) != 0
                    && !settings.gnssState.isNtripServer()) {

            PositionFixEvent fixEvent = service.bluetoothStatus.fixEvent;

            CompassSensor compass = service.statusListener;
            ReceiverSettings settings1 = service.navState;

            boolean first = (settings1.dmpFlags & 0x01) != 0 && !settings1.gnssState.isNtripServer();

            ReceiverSettings settings3 = service.navState;
            int lpfRate = settings3.cogLpfRate;

            ReceiverSettings settings4 = service.navState;
            boolean second = (settings4.dmpFlags & 0x02) != 0 && !settings4.gnssState.isNtripServer();

            float compassOff = service.navState.compassOffset;
            boolean resultFlag = false;

            synchronized (compass) {
                compass.smoothingEnabled = first;
                compass.speedGating = second;
                float radians = (float) Math.toRadians(compassOff);
                // The sample window is cogLpfRate clamped to 1 to 10. For example, 0 becomes 1, 15
                // becomes 10 and 4 stays 4.
                float rate = (lpfRate < 1) ? 1.0f : lpfRate;
                if (rate > 10) rate = 10;
                compass.headingFilter.sampleWindow = (int) rate;

                // Снимаем прежнюю регистрацию датчика
                if (compass.refCount > 0) {
                    compass.release();
                }

                if (!compass.speedGating) {
                    resultFlag = (compass.speedGating || compass.smoothingEnabled);
                } else {
                    // Without sensor type 16, speed gating is turned off and the result is false
                    // even when smoothing is enabled. With the sensor present, the listener is
                    // registered at game rate.
                    Sensor s = compass.sensorManager.getDefaultSensor(16);
                    if (s == null) {
                        compass.speedGating = false;
                        resultFlag = false;
                    } else {
                        compass.sensorManager.registerListener(compass, s,
                                SensorManager.SENSOR_DELAY_GAME);
                        ++compass.refCount;
                        resultFlag = (compass.speedGating || compass.smoothingEnabled);
                    }
                }
            }

            // fixEvent.active gates applyFix and the NMEA course patch in runPositionLoop.
            fixEvent.active = resultFlag;
        } else {
            service.statusListener.release();
            service.bluetoothStatus.fixEvent.active = false;
        }
    }

// ── Задержанный запуск ───────────────────────────────────────────

    public final void scheduleDelayedStart(boolean boolValue) {
        // With a non-empty startCommand, ActionRunnable 21 is posted to the main looper. true uses
        // PREF_APP_LAUNCH_DELAY seconds (default 2, so 2000 ms); false posts it with no delay.
        GpsService gps = service;

        if (!gps.navState.startCommand.equals("")) {
            boolean flag = boolValue;

            long delayMillis = 0;
            if (flag) {
                int delay = ParcelUtils.getIntPref(
                        PreferenceManager.getDefaultSharedPreferences(gps.context), "PREF_APP_LAUNCH_DELAY", 2);
                delayMillis = delay * 1000;
            }

            Handler h = new Handler(gps.context.getMainLooper());
            h.postDelayed(new androidx.activity.ActionRunnable(21, this), delayMillis);
        }
    }

// ── Цикл NMEA/UBX фреймов позиции ────────────────────────────────

    public final int runPositionLoop(MockLocationSetup mock) {
        // Filters are built first because onRtcmData and the decode loop read rtcmMessage,
        // frameBuffer, ionoModel and augmenter. The loop runs until readFrame returns 0 or less or
        // running clears. It returns 0 after a cancel, also clearing running, and 101 otherwise so
        // handleMessage reconnects.
        initPositionFilters();
        // A failed start leaves pppStarting true, so PPP is not tried again until runSession's
        // cleanup clears the flag.
        if (pppEngine == null && !pppStarting) {
            pppStarting = true;
            MadocaForwarder engine = new MadocaForwarder();
            OffsetInfo offsets = new OffsetInfo();
            offsets.stride = 0;
            offsets.offset = 0;
            engine.header = offsets;
            NmeaLineBuffer lineBuffer = new NmeaLineBuffer();
            lineBuffer.lines = null;
            // The engine's text lines are staged in a 256-byte little-endian buffer. That buffer,
            // together with the line queue acting as frame header, later replaces the payload in
            // the decode loop.
            ByteBuffer lineBytes = lineBuffer.buffer = ByteBuffer.wrap(new byte[256]);
            lineBuffer.lineIndex = 0;
            lineBytes.order(ByteOrder.LITTLE_ENDIAN);
            engine.textQueue = lineBuffer;
            engine.lastResult = 2;
            engine.started = false;
            engine.lastMadocaTime = 0;
            engine.madocaSent = false;
            pppEngine = engine;
            GpsService owner = service;
            Context context = owner.context;
            ReceiverSettings pppSettings = owner.navState;
            // The PPP service instance is cached in a static field and shared by every session.
            if (MadocaForwarder.pppService == null) {
                MadocaForwarder.pppService = PPPService.getInstance();
            }
            boolean pppRunning = false;
            try {
                MadocaForwarder.pppService.setNmeaMessageListener(engine);
                Setting setting = MadocaForwarder.pppService.getSetting(context);
                setting.getMode();
                // The mode is kinematic unless staticRover is set, and the elevation mask comes
                // from minElevation.
                setting.setMode(!pppSettings.staticRover ? Setting.Mode.PPP_KINEMATIC : Setting.Mode.PPP_STATIC);
                setting.setRoverAntenna("UBXANNMB+U1");
                setting.setElmin(pppSettings.minElevation);
                setting.getMode();
                setting.getRoverAntenna();
                setting.getRoverPath();
                setting.getElmin();
                // An already running service is reused without applying the new setting. Only a
                // fresh start applies it, and the listener is set again after start.
                if (MadocaForwarder.pppService.isStart()) {
                    pppRunning = true;
                } else {
                    MadocaForwarder.pppService.setSetting(context, setting);
                    PPPService.Status startStatus =
                            MadocaForwarder.pppService.start(context, Looper.getMainLooper());
                    MadocaForwarder.pppService.setNmeaMessageListener(engine);
                    engine.started = startStatus == PPPService.Status.SUCCESS;
                    pppRunning = engine.started;
                }
            } catch (Exception ignored) {
            }
            // If PPP did not start, the engine is dropped, the user gets a 104 error and the loop
            // continues without PPP.
            if (!pppRunning) {
                pppEngine = null;
                GpsService.sendErrorCode(owner, 104, "Error! PPP service not started.");
            }
        }

        GpsService gps = service;
        GpsFixState fixState = gps.bluetoothStatus.fixState;

        // ── Флаги и тип решения
        byte statusFlags = gps.fixTimer.getFlags();
        ReceiverSettings settings = service.navState;
        fixState.solutionType = settings.connState.protocol;
        fixState.panelVisible = (statusFlags & 1) > 0;
        fixState.primaryPlaying = (statusFlags & 2) > 0;
        fixState.secondaryPlaying = (statusFlags & 4) > 0;
        fixState.enabled = (statusFlags & 8) > 0;
        byte msgFlags = 0;
        if (settings.msgMasks.ephEnabled) msgFlags |= 2;
        if (settings.msgMasks.timeEnabled) msgFlags |= 4;
        fixState.applyFlags(msgFlags);
        fixState.publish(); // the main screen's SD-card log panel shows the receiver's log state

        ToneController tone = gps.configHolder;
        tone.toneEnabled = gps.navState.rtkBeep;
        tone.lastLevel = DEFAULT_STATE;

        NtripStatus cache = gps.statusCache;
        if (cache != null) {
            cache.resetSatellites();
            cache.startTime = cache.lastTime = System.currentTimeMillis();
        }

        // SBAS and rate state are cleared under the rateConfig lock, the same lock the loop holds
        // while parsing them, so readers never see half-reset data.
        synchronized (gps.rateConfig) {
            gps.sbasConfig.items.clear();
            gps.sbasConfig.publish();
            gps.rateConfig.reset();
            gps.rateConfig.publish();
        }

        // strictMode and keepUnfixed come from settings, and the time converter base is zeroed so
        // the first fix of this connection sets a new time base.
        solver = new Solver(1);
        ((GnssDataParser) solver.parser).strictMode = gps.navState.isRateBoostable();
        ((GnssDataParser) solver.parser).keepUnfixed = service.navState.ntripOn;
        service.fixTimer.onUserFlagReceived(service.started);
        resetTimers();
        ((GnssDataParser) solver.parser).timeConverter.firstTimestamp = 0L;
        ((GnssDataParser) solver.parser).timeConverter.offsetNanos = 0L;

        // resetTimers has just set lastFixTime to now, so the first rate calculation measures from
        // the loop start.
        long prevTime = lastFixTime / 1000;
        BluetoothConnection startDevice = service.gpsDevice;
        startDevice.timeBase = 0L;
        startDevice.timeTick = 0L;
        service.extras.updateFlags(2);

        long testTimer = System.currentTimeMillis();
        int totalBytes = 0;
        int signalQuality = 0;


        // ── Цикл событий
        while (service.running) {
            BluetoothConnection reader = service.gpsDevice;
            int frameHigh = 0;
            try {
                // The longer startup timeout falls back to defaultTimeout once 120 s have passed
                // since timeoutStart.
                if (reader.timeout > reader.defaultTimeout
                        && System.currentTimeMillis() - reader.timeoutStart > 120000L) {
                    reader.timeout = reader.defaultTimeout;
                }
                // An exception leaves frameHigh at 0, so a read failure ends the loop like a
                // closed stream.
                frameHigh = reader.readFrame(reader.readBuffer, reader.frameInfoBuffer);
            } catch (Exception ignored) {
            }
            if (frameHigh <= 0) {
                break;
            }

            BluetoothConnection device = service.gpsDevice;
            FrameHeader frameInfo = device.frameInfoBuffer;
            ByteBuffer payload = device.readBuffer;
            payload.order(ByteOrder.LITTLE_ENDIAN);

            totalBytes += frameHigh;

            // ── Подсчёт принятых байтов за секунду
            long now = System.currentTimeMillis();
            if (now - testTimer > 999L) {
                String.format("BLE TEST %d bytes/sec", totalBytes);
                totalBytes = 0;
                testTimer = now;
            }

            // ── Путь MADOCA
            boolean pppActive;
            // With ntripOn, every raw frame goes to the PPP engine first and, when the engine
            // exists, also to auxClient. Without an engine, result 2 means the frame is parsed
            // normally.
            if (gps.navState.ntripOn) {
                int pppResult;

                if (pppEngine != null) {

                    pppResult = pppEngine.handleFrame(payload, service.gpsDevice.frameInfoBuffer);

                    if (auxClient != null)
                        auxClient.handleMessage(payload.array(), frameInfo, service.statusCache);

                    String.format("ret=%d", pppResult);
                } else {
                    pppResult = 2;
                }
                // pppResult: 0 — есть строка от движка, 1 — пропустить фрейм, иначе — разобрать фрейм
                if (pppResult == 0) {
                    // When the engine signals a line but none can be taken, the raw frame is
                    // skipped. Otherwise the engine's line buffer and queue replace payload and
                    // frameInfo, and pppActive marks engine output.
                    if (pppEngine.pollNextLine(true) <= 0) {
                        continue;
                    }
                    NmeaLineBuffer queue = pppEngine.textQueue;
                    synchronized (queue) {
                        payload = queue.buffer;
                    }
                    frameInfo = pppEngine.textQueue;
                    pppActive = true;
                } else {
                    if (pppResult == 1) {
                        continue;
                    }
                    pppActive = false;
                }
            } else {
                pppActive = false;
            }

            if (frameInfo == null) {
                continue;
            }

            // ── Распарсить фрейм
            GnssDataParser parsed;
            do {
                // A non-null result is a position fix. null sends the frame to the type dispatch
                // below.
                parsed = solver.decodeFrame(service.navState.receiverKind, frameInfo, payload, pppActive);
                if (parsed != null) {
                    // The datum is tmodePosInfo in NTRIP server mode, stationPosInfo for DGPS
                    // fixes, and 2 otherwise.
                    parsed.datumDefault = service.navState.gnssState.isNtripServer()
                        ? service.navState.gnssState.tmodePosInfo
                        : (parsed.isDgps()
                            ? service.navState.gnssState.stationPosInfo
                            : (byte) 2);

                    if (ionoModel != null) ionoModel.prepareLookup(rtcmMessage, parsed);

                    // Geoid correction is tried only when the fix does not already carry a datum
                    // flag.
                    boolean corrected = parsed.hasDatumFlag();
                    if (augmenter != null && !corrected) corrected = augmenter.applyGeoidCorrection(parsed);
                    if (corrected) parsed.datumFlags = (byte) parsed.datumFlags;
                    else parsed.datumFlags &= 0xFF;

                    // ubxSender gathers fixes until addSample returns something other than -1.
                    // Then 122 is reported with that result and the sender is dropped, so later
                    // frames skip it.
                    if (service.ubxSender != null && !service.ubxSender.finished) {
                        service.ubxSender.onInfo(rtcmMessage);
                        int uploadResult = service.ubxSender.addSample(parsed);
                        if (uploadResult != -1) {
                            if (!service.started) service.fixTimer.onUserFlagReceived(false);
                            service.notifyState(122, uploadResult);
                            service.ubxSender = null;
                        }
                    }

                    // ── Обновить PositionFixEvent
                    if (service.started) {
                        // The histogram stores buffered bytes scaled by the fix rate. For example,
                        // rate 5 and 100 bytes available give 100 / (20/5) = 25. A rate of 0
                        // counts as 1, and the index wraps through ten slots.
                        PositionFixEvent fe = service.bluetoothStatus.fixEvent;
                        BluetoothConnection conn = service.gpsDevice;
                        long tickTime = conn.timeTick;
                        long baseTime = conn.timeBase;
                        long available = 0;
                        try {
                            available = conn.inputStream.available();
                        } catch (Exception e) {
                        }
                        fe.timeBase = baseTime;
                        fe.timeTick = tickTime;
                        fe.elapsedSec = (tickTime - baseTime) / 1000L;
                        double rate = fe.rate;
                        if (rate == 0.0) rate = 1.0;
                        int histIndex = fe.histIndex;
                        fe.histogram[histIndex] = (int) (available / (20.0 / rate));
                        fe.histIndex = histIndex + 1;
                        if (fe.histIndex == 10) fe.histIndex = 0;
                    }

                    // ── Обновить ориентацию датчика
                    if (service.bluetoothStatus.fixEvent.active)
                        service.statusListener.applyFix(parsed);

                    // ── Запись трека в лог
                    if (trackLogWriter != null && !trackLogWriter.logPoint(parsed))
                        closeLogger();

                    // ── Обновить данные местоположения
                    if ((parsed.fixFlags & 0x40000) > 0) {
                        // Bit 0x40000 marks a fix to publish as a Location. pitch and roll carry
                        // navConfig versions divided by 100000, so 123456 becomes 1.23456.
                        // logFlags bit 2 adds FwVer, and bit 4 adds the NtirpStatus byte when a
                        // caster client exists.
                        GpsService owner = service;
                        if (owner.navConfig != null) {
                            parsed.pitch = owner.navConfig.hardwareVersion / 100000f;
                            parsed.roll = owner.navConfig.firmwareVersion / 100000f;
                        } else {
                            parsed.pitch = 0f; parsed.roll = 0f;
                        }
                        parsed.fillLocation(owner.timeConfig, owner.navState.logFlags);
                        if (service.navState.logFlags >= 2) {
                            Bundle loc = service.timeConfig.getExtras();
                            if ((service.navState.logFlags & 2) > 0)
                                loc.putString("FwVer", service.bluetoothStatus.svInfo.text);
                            if ((service.navState.logFlags & 4) > 0 && casterClient != null) {
                                loc.putByte("NtirpStatus", (byte) casterClient.getState());
                                casterClient.getState();
                            }
                        }
                        // With mock providers registered the location goes to them; otherwise it
                        // is posted to the LiveData if one is attached.
                        if (mock.providerMask != 0) mock.pushLocation(service.timeConfig);
                        else {
                            ExtendedLocation loc = service.timeConfig;
                            androidx.lifecycle.MutableLiveData metadata = loc.liveData;
                            if (metadata != null) metadata.postValue(loc);
                        }
                    }

                    // ── Частота фиксов → уведом. статуса
                    signalQuality++;
                    // The second is taken from the fix time when bit 0x20000 is set, else from the
                    // wall clock. For example, 10 fixes over 2 s give 5.0 and publish 5; 0.333 is
                    // truncated to 0.33 because rates of 0.7 or less keep two decimals.
                    long fixSecond = ((parsed.fixFlags & 0x20000) > 0)
                            ? parsed.fixTimeMillis / 1000L
                            : System.currentTimeMillis() / 1000L;

                    if (fixSecond != prevTime) {
                        float newRate = (float) signalQuality / (fixSecond - prevTime);
                        if (newRate > 0.7) {
                            PositionFixEvent fe = service.bluetoothStatus.fixEvent;
                            fe.rate = (int) (newRate + 0.5f);
                            fe.publish();
                        } else {
                            PositionFixEvent fe = service.bluetoothStatus.fixEvent;
                            fe.rate = (int) (newRate * 100.0f) / 100.0f;
                            fe.publish();
                        }
                        service.bluetoothStatus.fixEvent.mockActive = (mockLocation.providerMask != 0);

                        // portConfig, which buildGgaSentence reads, is refreshed only once per
                        // second. parsed is reset afterwards unless it came from PPP engine
                        // output.
                        service.portConfig.copyFrom(parsed);
                        service.portConfig.publish();
                        service.configHolder.setLevel(parsed.getCoordinateDimension());
                        if (!pppActive) parsed.reset();

                        // With btKeepAlive the receiver configuration is flushed once per second,
                        // and the NTRIP status text is refreshed at the same pace.
                        if (service.navState.btKeepAlive) service.fixTimer.flushConfig();
                        updateStatusText();
                        prevTime = fixSecond;
                        signalQuality = 0;
                    }
                } else if (!GnssDataParser.isRetryableError(frameInfo)) {
                    // Retryable decode errors are dropped silently. The other frames are
                    // dispatched by kind: SBAS, fix data, nav, channel, rate, measurement, file,
                    // acknowledgement, flags and RTCM.
                    if (Solver.isSbasFrame(frameInfo, payload)) {
                        synchronized (service.rateConfig) {
                            service.sbasConfig.parse(payload);
                            service.sbasConfig.publish();
                        }
                    } else if (Solver.isFixFrame(service.navState.receiverKind, frameInfo, payload)) {
                        // Type 0x02 fix frames refresh lastFixTime, which seeds prevTime on the
                        // next loop entry.
                        if (frameInfo.frameType == 0x02) {
                            lastFixTime = System.currentTimeMillis();
                        }
                        if (frameInfo.frameType == 0x04 && service.ubxSender != null
                                && !service.ubxSender.finished) {
                            service.ubxSender.feed(
                                    payload, frameInfo,
                                    service.portConfig.isDgps(),
                                    service.portConfig.datumCode == 1);
                        }
                        // A lengthHigh of 0x43 carries the satellite view, which is also loaded
                        // into an active ubxSender. Other fix frames go to rateConfig, and it
                        // publishes only when parse returns non-null.
                        if (frameInfo.lengthHigh == 0x43) {
                            if (service.ubxSender != null && !service.ubxSender.finished)
                                service.ubxSender.loadBuffer(payload);
                            synchronized (service.rateConfig) {
                                service.rateConfig.satView.parse(payload);
                            }
                        } else {
                            // DGPS and datum snapshots are taken from portConfig only for type
                            // 0x04 frames; other types pass false.
                            boolean snapshot1 = false;
                            boolean snapshot2 = false;
                            if (frameInfo.frameType == 0x04) {
                                snapshot1 = service.portConfig.isDgps();
                                snapshot2 = (service.portConfig.datumCode == 1);
                            }
                            synchronized (service.rateConfig) {
                                if (service.rateConfig.parse(payload, frameInfo, snapshot1, snapshot2) != null)
                                    service.rateConfig.publish();
                            }
                        }
                    } else if (Solver.isNavFrame(frameInfo)) {
                        // -85 and -86 are the signed forms of the bytes 0xAB and 0xAA.
                        if (rangeParser != null && frameInfo.frameType == 0x02
                                && frameInfo.lengthLow == 0x06 && frameInfo.lengthHigh == -85) {
                            rangeParser.parse(payload);
                        } else if (frameInfo.frameType == 0x02
                                && frameInfo.lengthLow == 0x06
                                && frameInfo.lengthHigh == -86) {
                            // Session info stores host and mountpoint into the server fields in
                            // mode 2 and the client fields in mode 1. Any other mode changes
                            // nothing but still refreshes the status.
                            SessionMessage session = new SessionMessage();
                            session.parse(payload);
                            NtripSettings ntrip = service.navState.gnssState;
                            if (ntrip.mode == 2) {
                                ntrip.srvHost = new String(session.name).trim();
                                service.navState.gnssState.srvMountpoint = new String(session.token).trim();
                            } else if (ntrip.mode == 1) {
                                ntrip.host = new String(session.name).trim();
                                service.navState.gnssState.mountpoint = new String(session.token).trim();
                            }
                            GpsService.refreshStatus(service);
                        } else {
                            // Decoded code 117 at level 1 resets fixTimer state.
                            int msgCode = service.bluetoothStatus.decode(payload, frameInfo);
                            if (msgCode == 117)
                                if (service.bluetoothStatus.statusFrame.level == 1)
                                    service.fixTimer.resetState();
                        }
                    } else if (Solver.isChannelFrame(frameInfo)) {
                        // The channel list is created on first use. Its status goes into
                        // statusCache unless P2P is enabled.
                        if (service.channelHolder == null) service.channelHolder = new ChannelList();
                        service.channelHolder.parse(payload);
                        if (!service.navState.gnssState.p2pEnabled)
                            service.statusCache.applyStatus(service.channelHolder);
                    } else if (Solver.isRateFrame(frameInfo)) {
                        service.navConfig.handleFrame(payload);
                        service.navConfig.publish();
                    } else if (Solver.isMeasureFrame(frameInfo)) {
                        service.measureConfig.handleFrame(payload, frameInfo);
                        service.measureConfig.publish();
                    } else if (FileGroup.isHeader(frameInfo)) {
                        // When satellite file data is handled, extra 33554432 with value 8 is
                        // raised for listeners.
                        if (service.satelliteConfig.handleFrame(payload, service.context) > 0)
                            service.setExtra(33554432, 8);
                    } else if (AckMessage.isAckMessage(frameInfo)) {
                        // Ответ приёмника на команду конфигурации
                        if (service.fixTimer.isSessionActive()) {
                            // Acknowledgements count only while the fixTimer session is active,
                            // and only class 0x06. For example, a rejected ackId -117 gives "6-8B"
                            // in the 204 error text. Rejections of -82 and -77 are never reported.
                            configParser.parse(payload);
                            byte ackClass = configParser.ackClass;
                            if (ackClass == 0x06) {
                                byte ackId = configParser.ackId;
                                if (ackId == -83) {
                                    service.notifyState(126, configParser.accepted ? 1 : 0);
                                    service.setExtra(0x200, 4);
                                } else if (ackId == -81) {
                                    service.notifyState(129, configParser.accepted ? 1 : 0);
                                } else if (service.flags == 0x400000 && ackId == -84) {
                                    service.flags = 0;
                                    service.notifyState(130, configParser.accepted ? 1 : 0);
                                } else if (!configParser.accepted
                                        && ackId != -82 && ackId != -77) {
                                    GpsService.sendErrorCode(service, 204,
                                        String.format("Config error occured. Please config again! %d-%02X",
                                            ackClass & 0xFF, configParser.ackId & 0xFF));
                                }
                            }
                        }
                    } else if (FlagMessage.isAck(frameInfo)) {
                        // inputHeld follows the receiver's flag: exactly 1 holds input and any
                        // other value releases it.
                        statusParser.parse(payload);
                        if (statusParser.hasFlags()) {
                            byte flags = statusParser.flags;
                            inputHeld = (flags == 0x01);
                            service.notifyState(203, flags);
                        }
                    } else if (rtcmMessage != null && frameInfo.frameType == 0x03) {
                        // RTCM позиции опорной станции
                        if (frameInfo.extraB == 1005 || frameInfo.extraB == 1006) {
                            // extraA gives the frame length and extraB the message type.
                            // Receiver-side 1005/1006 frames update the same decoder as NTRIP
                            // ones.
                            rtcmMessage.parseFrame(payload.array(), frameInfo.extraA,
                                    frameInfo.extraB == 1006);
                            if (service.ubxSender != null && !service.ubxSender.finished
                                    && rtcmMessage.hasLastPosition)
                                service.ubxSender.onInfo(rtcmMessage);
                        }
                    }
                }

                // ── NMEA-фрейм — сохранить в лог
                if (frameInfo.frameType == 0x01 && secondaryLogger != null)
                    secondaryLogger.writeNmea(new String(payload.array(), 0, frameInfo.extraA));

                // ── Перенаправить в каналы
                if (casterClient != null && service.navState.gnssState.casterClient)
                    casterClient.handleMessage(payload.array(), frameInfo, service.statusCache);
                // When sensors are active, RMC/VTG frames get the fused heading as their course before
                // going to the composite output; later consumers get the patched bytes.
                if (compositeClient != null) {
                    if (service.bluetoothStatus.fixEvent.active &&
                            frameInfo.frameType == 0x01) {
                        NmeaUtil.patchSpeedSentence(
                            frameInfo,payload,
                                (float) service.statusListener.headingFilter.lastOutput
                        );
                    }
                    // The composite output gets null instead of statusCache, so its traffic does
                    // not alter the NTRIP status.
                    compositeClient.handleMessage(payload.array(), frameInfo, null);
                }
                if (serverClient != null)
                    serverClient.handleMessage(payload.array(), frameInfo, service.statusCache);

                // With ntripOn and a PPP engine the raw frame already went to auxClient before PPP
                // handling, so it is skipped here to avoid a second write; PPP engine lines never
                // reach it.
                if (auxClient != null && (!service.navState.ntripOn || pppEngine == null))
                    auxClient.handleMessage(payload.array(), frameInfo, service.statusCache);

                // ── Статистика трафика
                service.bluetoothStatus.fixEvent.recordBytes(frameHigh, service.started);

                // ── Команды из UI
                ContentInfoCompatImpl.runPendingActions(service.extras);

                // ── Проверить буфер MADOCA
                if (pppEngine != null && pppEngine.pollNextLine(false) > 0) {
                    // After forwarding, any pending PPP line makes the do-while run again with
                    // that line as payload. PPP output is therefore decoded, logged and forwarded
                    // like receiver data before the next read.
                    NmeaLineBuffer queue = pppEngine.textQueue;
                    synchronized (queue) {
                        payload = queue.buffer;
                    }
                    frameInfo = pppEngine.textQueue;
                    pppActive = true;
                } else {
                    pppActive = false;
                }

                // ── Отправить данные спутников
                if (service.satelliteConfig.hasPending())
                    service.setExtra(33554432, 8);
            } while (pppActive);
        }

        // A cancelled device returns 0 and clears running so handleMessage stops retrying. Any
        // other end returns 101 to reconnect.
        GpsService owner = service;
        int status;
        if (owner.gpsDevice.cancelled) {
            owner.running = false;
            status = 0;
        } else {
            status = 101;
        }
        owner.bluetoothStatus.fixState.publish();
        return status;
    }

// ── Настройка тестовых провайдеров ───────────────────────────────

    public final void setupTestProviders() {
        // outputMode bits register test providers: 1 for gps, 2 for network, 4 for fused, and 8
        // puts the fused client in mock mode. Bit 4 is added after the mask comparison, so a mode
        // without it, for example 1, gives providerMask 5, and each call resets and re-registers
        // the providers.
        GpsService gps = service;
        int outputMode = gps.navState.outputMode;
        MockLocationSetup mock = mockLocation;
        if (outputMode > 0) {
            if (mock.providerMask != outputMode) {
                mock.reset();
                if (outputMode != 0) outputMode |= 4;
                mock.providerMask = 0;
                // On API 31 and above, without test provider support, the gps bit is swapped for
                // the fused bit.
                if (Build.VERSION.SDK_INT >= 31 && !LocationApi31.supportsTestProvider(
                        (LocationManager) mock.locationManager))
                    outputMode = (outputMode & ~1) | 4;
                if ((outputMode & 1) > 0) {
                    mock.providerMask |= 1;
                    try {
                        ((LocationManager) mock.locationManager)
                                .addTestProvider("gps", false, true, false, false, true, true, true, 3, 1);
                        if ((outputMode & 1) > 0)
                            ((LocationManager) mock.locationManager).setTestProviderEnabled("gps", true);
                    } catch (Exception error) {
                        // "already exists" is tolerated only when found after the first character.
                        // Other errors clear the bit and propagate to runSession, where a
                        // SecurityException ends the session with code 100.
                        if (error.getMessage() == null || error.getMessage().indexOf("already exists") <= 0) {
                            mock.providerMask &= ~1;
                            throw error;
                        }
                    }
                }
                if ((outputMode & 2) > 0) {
                    mock.providerMask |= 2;
                    try {
                        // On API 31 and above, the network provider is set up through the
                        // LocationApi31 helpers instead of addTestProvider.
                        if (Build.VERSION.SDK_INT >= 31) {
                            ProviderProperties providerProperties =
                                    LocationApi31.buildProviderProperties((LocationManager) mock.locationManager);
                            LocationApi31.setProviderProperties((LocationManager) mock.locationManager,
                                    providerProperties);
                        } else {
                            ((LocationManager) mock.locationManager)
                                    .addTestProvider("network", false, false, false, false, true, true, true, 1, 1);
                        }
                        ((LocationManager) mock.locationManager).setTestProviderEnabled("network", true);
                    } catch (Exception error) {
                        if (error.getMessage() == null || error.getMessage().indexOf("already exists") <= 0) {
                            mock.providerMask &= ~2;
                            throw error;
                        }
                    }
                }
                if ((outputMode & 4) > 0) {
                    mock.providerMask |= 4;
                    try {
                        ((LocationManager) mock.locationManager)
                                .addTestProvider("fused", false, false, true, false, true, true, true, 1, 1);
                        ((LocationManager) mock.locationManager).setTestProviderEnabled("fused", true);
                    } catch (Exception error) {
                        if (error.getMessage() == null || error.getMessage().indexOf("already exists") <= 0) {
                            mock.providerMask &= ~4;
                            throw error;
                        }
                    }
                }
                if ((outputMode & 8) > 0) {
                    FusedLocationProviderClient tps = (FusedLocationProviderClient) mock.locator;
                    if (tps != null) {
                        FusedLocationProviderClient locator = tps;
                        // This thread spins on isComplete until setMockMode finishes. The task's
                        // success is not checked, and bit 8 is set even when no fused client
                        // exists.
                        Task<Void> gate = locator.setMockMode(true);
                        boolean hasConnection;
                        // Ждём завершения запроса
                        while (true) {
                            hasConnection = gate.isComplete();
                            if (hasConnection) {
                                break;
                            }
                        }
                    }
                    mock.providerMask |= 8;
                }
            }
        } else {
            // A mode of 0 or less removes every mock provider through reset.
            mock.reset();
        }
    }

// ── Вторичный логгер ─────────────────────────────────────────────

    public final int refreshLogMode() {
        // Any existing secondary logger is finished after its error is reported, and fixActive is
        // cleared. A type-2 writer reopens when the low 16 bits of the nav or sat mask are nonzero
        // and autoRestart or debugEnabled is set. The method returns 4 when it started and 0
        // otherwise.
        TrackLogger secondaryLogger = this.secondaryLogger;
        GpsService gps = service;
        if (secondaryLogger != null) {
            if (!this.secondaryLogger.lastError.equals(""))
                GpsService.sendErrorCode(gps, 104, this.secondaryLogger.lastError);
            this.secondaryLogger.finish();
            this.secondaryLogger = null;
            GpsFixState fixState = gps.bluetoothStatus.fixState;
            if (fixState.fixActive) {
                fixState.fixActive = false;
                fixState.publish();
            }
        }
        boolean flag = false;
        int code = 0;
        MessageRateConfig masks = gps.navState.msgMasks;
        if ((((masks.navMask & 0xFFFF) > 0) || ((masks.satMask & 0xFFFF) > 0))
            && (masks.autoRestart
            || masks.debugEnabled)) {
            this.secondaryLogger = new TrackFormatWriter(gps.context, 2);
            boolean started = this.secondaryLogger.start(gps.navState.logConfig);
            code = 0x4;
            flag = started;
        }
        GpsFixState fixState = gps.bluetoothStatus.fixState;
        if (fixState.fixActive != flag) {
            fixState.fixActive = flag;
            fixState.publish();
        }
        return (gps.bluetoothStatus.fixState.fixActive) ? code : 0;
    }

// ── Клиенты и каналы ─────────────────────────────────────────────

    public final boolean ensureNtripClient() {
        // Required in NTRIP client mode while the connection is not paused. An existing client is
        // stopped and polled every 10 ms until disconnected, then rebuilt, so each call restarts
        // the caster connection.
        boolean exists = (casterClient != null);
        boolean active = false;
        GpsService gps = service;
        boolean required = gps.navState.gnssState.isNtripClient()
                && !gps.navState.connState.paused;
        if (required) {
            if (exists) {
                casterClient.stop();
                while (casterClient.isConnected()) {
                    BluetoothConnection.sleep(10);
                }
                casterClient = null;
            } else {
                active = exists;
            }
            if (!active) {
                ReceiverSettings settings = gps.navState;
                NtripSettings ntripConfig = settings.gnssState;
                // P2P uses a stream source, the casterClient flag uses a Wi-Fi bridge that joins
                // the SSID stored in connState.wifi, and otherwise a plain NtripClient connects.
                // Each gets this session as its provider for GGA and RTCM callbacks.
                if (ntripConfig.p2pEnabled) {
                    NtripStreamSource streamSource = new NtripStreamSource(gps.context, ntripConfig.peerId);
                    streamSource.provider = this;
                    casterClient = streamSource;
                } else if (ntripConfig.casterClient) {
                    Context context = gps.context;
                    NumberParser.getDeviceId(context);
                    WifiConnector bridge = new WifiConnector();
                    bridge.connection = null;
                    bridge.wifiJoiner = null;
                    bridge.settings = settings;
                    if (settings.gnssState.casterClient) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                        }
                        StatusViewHolder credentials = settings.connState.wifi;
                        String ssid = (String) credentials.lineOne;
                        String password = (String) credentials.lineTwo;
                        (bridge.wifiJoiner = new WifiJoiner(context, ssid, password)).listener = bridge;
                    }
                    bridge.provider = this;
                    casterClient = bridge;
                } else {
                    NtripClient ntripStreamClient = new NtripClient(
                            settings, NumberParser.getDeviceId(gps.context), null);
                    ntripStreamClient.provider = this;
                    casterClient = ntripStreamClient;
                }
                // A failed start leaves casterClient null and returns false. onRtcmData and
                // updateStatusText then treat the caster as absent.
                active = casterClient.start();
                if (!active) {
                    casterClient = null;
                }
            }
        } else if (exists) {
            // When the client is no longer required, it is stopped and statusCache is reset to
            // state 0.
            casterClient.stop();
            gps.statusCache.setState(0, true);
            casterClient = null;
        }
        return active;
    }

    public final boolean ensureServerClient() {
        GpsService gps = service;
        ReceiverSettings current = gps.navState;
        // Bits 0x18 enable the server output, but when 0x08 is set it is required only while not
        // paused. For example, 0x10 is required, while 0x18 is not while paused. Any existing
        // server is always rebuilt.
        boolean flag = (current.outputFlags
                & 0x18) != 0;
        boolean required = flag && ((current.outputFlags & 0x08) > 0)
                ? (!current.connState.paused)
                : flag;
        if (required) {
            if (serverClient != null) {
                serverClient.stop();
                serverClient = null;
            }
            if (serverClient == null) {
                ReceiverSettings settings = gps.navState;
                int outputFlags = settings.outputFlags;
                // Bit 0x10 takes precedence: P2P uses an RTK source, and otherwise a local TCP
                // server listens on srvPort with srvMountpoint and no connection handler.
                if ((outputFlags & 0x10) > 0) {
                    NtripSettings ntripConfig = settings.gnssState;
                    if (ntripConfig.p2pEnabled) {
                        serverClient = new NtripRtkSource(
                                gps.context, ntripConfig.peerId);
                    } else {
                        NtripSourceBase tcpServer = new NtripSourceBase(
                                ntripConfig.srvPort, "TcpServerThread", ntripConfig.srvHost);
                        // The first commit set an R8 lambda-group object here (z0.c_2 kind 18) that
                        // nothing in the app reads; the caster runs without a handler.
                        tcpServer.connectionHandler = null;
                        tcpServer.mountPoint = ntripConfig.srvMountpoint;
                        serverClient = tcpServer;
                    }
                } else if ((outputFlags & 0x08) > 0 && !settings.connState.paused) {
                    // Bit 0x08 pushes to srvHost:srvPort with the password and device id. Business
                    // mode replaces the mountpoint with formatDeviceCode, and RTCM 1008 is sent
                    // only when enabled and isRzsD is false.
                    jp.garmerix.jaltetor.gnss.ntrip.NtripSettings s = settings.buildNtripSettings();
                    if (gps.navState.gnssState.bizNtripSrv) {
                        s.mountpoint = formatDeviceCode();
                    }
                    NtripSettings ntripConfig = gps.navState.gnssState;
                    String host = ntripConfig.srvHost;
                    int port = ntripConfig.srvPort;
                    String password = ntripConfig.srvPassword;
                    String deviceId = NumberParser.getDeviceId(gps.context);
                    ReceiverSettings latest = gps.navState;
                    boolean sendRtcm1008 = latest.gnssState.rtcm1008Out && !latest.isRzsD;
                    boolean bizMode = latest.gnssState.bizNtripSrv;
                    NtripServerSource server = new NtripServerSource(host, port);
                    server.enabled = true;
                    server.settings = s;
                    server.password = password;
                    server.deviceId = deviceId;
                    server.sendRtcm1008 = sendRtcm1008;
                    server.bizMode = bizMode;
                    serverClient = server;
                }
                if (serverClient == null) {
                    return serverClient != null;
                }
                // notifyState 109 is sent only on a successful start. As with the composite, a
                // failed start still leaves serverClient set.
                if (serverClient.start()) {
                    gps.notifyState(109, gps.navState.outputFlags);
                }
            } else if (!serverClient.isStopped()) {
                return serverClient != null;
            } else if (serverClient.start()) {
                gps.notifyState(109, gps.navState.outputFlags);
            }
        } else if (serverClient != null) {
            serverClient.stop();
            gps.statusCache.setState(0, true);
            serverClient = null;
        }
        return serverClient != null;
    }

    public final void flushLogger() {
        // Closes the current track segment: type 1 writes the closing tag, other types finish the
        // writer. State 2 marks the segment closed for finishLogger. Errors are kept in lastError,
        // and status code 10 is published.
        if (trackLogWriter != null) {
            // Закрываем сегмент трека
            StringBuilder buf = trackLogWriter.buffer;
            try {
                buf.setLength(0);
                switch (trackLogWriter.type) {
                    case 0:
                    default:
                        trackLogWriter.finish();
                        break;
                    case 1:
                        buf.append("</trkseg>\r\n");
                        break;
                }
                if (buf.length() > 0)
                    trackLogWriter.writeRotating(buf.toString());
                try {
                    OutputStreamWriter writer = trackLogWriter.writer;
                    if (writer != null)
                        writer.flush();
                } catch (IOException e) {
                    if (e.getMessage() != null)
                        trackLogWriter.lastError = e.getMessage();
                }
                trackLogWriter.state = 2;
            } catch (Exception ex) {
                if (ex.getMessage() != null)
                    trackLogWriter.lastError = ex.getMessage();
                trackLogWriter.state = 2;
            }
            GpsService gps = service;
            GpsFixState fixState = gps.bluetoothStatus.fixState;
            int forcedCode = 10;
            if (fixState.statusCode != forcedCode) {
                fixState.statusCode = forcedCode;
                fixState.publish();
            }
        }
    }

// ── Команды и формат ─────────────────────────────────────────────

    public final boolean startOutputClient(boolean boolParam) {
        // A true argument returns true at once and leaves the recorder untouched. Otherwise any
        // recorder is stopped and, if hasMsgRoute, a new one writing powerConfig is started.
        if (boolParam) {
            return true;
        }
        FileRecorder auxClient = this.auxClient;
        GpsService gps = service;
        if (auxClient != null) {
            auxClient.stop(); this.auxClient = null;
            if (gps.bluetoothStatus.fixState.notified) {
                gps.bluetoothStatus.fixState
                        .notified = false;
                gps.bluetoothStatus.fixState.publish();
            }
        }
        if (gps.navState.hasMsgRoute()) {
            FileRecorder fileClient = new FileRecorder();
            fileClient.outputStream = null;
            fileClient.fileName = "";
            fileClient.stopped = true;
            fileClient.errorMessage = "";
            fileClient.context = gps.context;
            fileClient.message = gps.powerConfig;
            // notified mirrors the start result and is published only when it changes. The method
            // returns that value.
            if (gps.bluetoothStatus.fixState.notified != fileClient.start()) {
                gps.bluetoothStatus.fixState.notified =
                        !gps.bluetoothStatus.fixState.notified;
                gps.bluetoothStatus.fixState.publish();
            }
            this.auxClient = fileClient;
            return gps.bluetoothStatus.fixState.notified;
        } else if (gps.bluetoothStatus.fixState.notified) {
            gps.bluetoothStatus.fixState.notified = false;
            gps.bluetoothStatus.fixState.publish();
        }
        return false;
    }

    public final void resetTimers() {
        // lastFixTime is set to now so runPositionLoop's first rate interval begins at the loop
        // start. The fix event timers are cleared for the new connection.
        lastFixTime = System.currentTimeMillis();
        GpsService gps = service;
        PositionFixEvent fe = gps.bluetoothStatus.fixEvent;
        fe.enabled = gps.started;
        fe.timeBase = 0L;
        fe.timeTick = 0L;
        fe.elapsedSec = 0L;
    }

    public final void finishLogger() {
        if (trackLogWriter != null) {
            GpsService gps = service;
            // Открываем сегмент трека
            StringBuilder buf = trackLogWriter.buffer;
            boolean ok = true;
            try {
                // Acts only on a segment closed by flushLogger (state 2). Type 1 writes the
                // opening tag and other types reopen the file. State 3 marks it open.
                if (trackLogWriter.state == 2) {
                    buf.setLength(0);
                    switch (trackLogWriter.type) {
                        default:
                        case 0:
                            ok = trackLogWriter.open();
                            break;
                        case 1:
                            buf.append("<trkseg>\r\n");
                            ok = true;
                            break;
                    }
                    if (ok && buf.length() > 0)
                        ok = trackLogWriter.writeRotating(buf.toString());
                    trackLogWriter.state = 3;
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null)
                    trackLogWriter.lastError = ex.getMessage();
                ok = false;
                if (trackLogWriter.state == 2)
                    trackLogWriter.state = 3;
            }
            // Any failure closes the whole track log, so logging stays off until the next
            // handleMessage. Success republishes the quality code in place of flushLogger's 10.
            if (!ok) { closeLogger(); return; }
            GpsFixState fixState = gps.bluetoothStatus.fixState;
            int mode = gps.navState.logConfig.quality;
            if (fixState.statusCode != mode) {
                fixState.statusCode = mode;
                fixState.publish();
            }
        }
    }

    public final void stopCasterClient() {
        // State 6 with an empty message is published so the caster shows as stopped rather than
        // keeping its last error.
        if (casterClient != null) {
            casterClient.stop();

            GpsService gps = service;
            NtripStatus cache = gps.statusCache;
            if (cache != null) {
                cache.setState(
                        6,
                        true
                );
                gps.statusCache.message = "";
            }
            casterClient = null;
        }
    }

    /**
     * Stops the caster, and the server only when it is one of the three NTRIP source types; other
     * server kinds keep running.
     */
    public final void stopServerClients() {
        if (casterClient != null) {
            casterClient.stop();
            NtripStatus cache = service.statusCache;
            if (cache != null) {
                cache.setState(6, true);
                service.statusCache.message = "";
            }
            casterClient = null;
        }
        if (serverClient != null &&
                (
                        serverClient instanceof NtripServerSource
                                || serverClient instanceof NtripRtkSource
                                || serverClient instanceof NtripSourceBase
                )
        ) {
            serverClient.stop();
            NtripStatus cache = service.statusCache;
            if (cache != null) {
                cache.setState(6, true);
                service.statusCache.message = "";
            }
            serverClient = null;
        }
    }

    /**
     * statusCache mode 1 shows the caster's state and error text; any other mode shows the
     * server's. The position loop calls this once per second.
     */
    public final void updateStatusText() {
        GpsService gps = service;
        NtripStatus cache = gps.statusCache;
        if (cache != null) {
            if (cache.mode
                    == 1) {
                if (casterClient != null) {
                    cache.setState(
                            casterClient.getState(),
                            true
                    );
                    gps.statusCache.message = casterClient.getErrorMessage();
                }
            } else if (serverClient != null) {
                cache.setState(
                        serverClient.getState(),
                        true
                );
                gps.statusCache.message = serverClient.getErrorMessage();
            }
        }
    }

    /**
     * Reports the writer's error, finishes it and publishes code 0. Because openLogFile runs only
     * at handleMessage start, a log closed here stays closed across reconnects.
     */
    public final void closeLogger() {
        if (trackLogWriter != null) {
            if (!trackLogWriter.lastError.equals(""))
                GpsService.sendErrorCode(
                        service, 104,
                        trackLogWriter.lastError
                );
            trackLogWriter.finish();
            trackLogWriter = null;
            GpsService gps = service;
            GpsFixState fixState =
                    gps.bluetoothStatus.fixState;
            int forcedCode = 0x00;
            if (fixState.statusCode != forcedCode) {
                fixState.statusCode = forcedCode;
                fixState.publish();
            }
        }
    }
}
