/*
 * Runs a native positioning engine from the pppengine library as one shared instance, and manages
 * its data files, its ini settings and its session lifecycle. start has
 * EngineConfigIO.copyAssetFile place the .atx, .dcb, .ini and .nav files in the app's external
 * files directory when they are absent. It then checks that the ini reads back as settings and
 * runs the blocking native startPPP on an EngineThread. While started, callers push correction and
 * raw receiver bytes through sendMadoca and sendRaw, and read results with getNmea, getConvergence
 * and getStreamStatus. NMEA and engine-failure callbacks are posted to a Handler on the Looper
 * given to start, and stop ends the native session and clears that shared state.
 */
package jp.co.drabefen.pppenginelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.engine.EngineConfigIO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * All session state lives in instance fields, so callers share one session by going through
 * getInstance rather than creating their own object.
 */
public class PPPService {

    /**
     * API実行結果ステータス
     */
    public enum Status {
        SUCCESS,                    // 正常終了
        INI_NOT_EXIST,              // iniファイル(PPP_Engine.ini)が存在しない
        INI_SETTING_ERROR,          // iniファイル設定エラー
        ERROR_NOT_STARTED,          // サービスが開始されていない
        ERROR_ALREADY_STARTED,      // サービスが既に開始されている
        ERROR_INVALID_PARAMETER,    // 不正なパラメータ
        INVALID_SETTING,            // 設定不正
    }

    /**
     * プロセッシングエンジン停止理由ステータス
     */
    public enum ErrorCode {
        FAILED_START_ENGINE,        // エンジンの異常終了
    }

    /**
     * NMEAメッセージリスナ
     */
    public interface OnNmeaMessageListener {
        void onNmeaMessage(String message);
    }

    /**
     * プロセッシングエンジン停止リスナ
     */
    public interface OnPPPErrorListener {
        void onErrorOccurred(ErrorCode errorCode);
    }

    /**
     * シングルトンインスタンス取得
     * @return インスタンス
     */
    public static PPPService getInstance() {
        // InstanceHolder is only initialized on its first access here, so the JVM's
        // class-initialization rules create the single instance lazily and exactly once.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 測位結果を取得
     * @return NMEAメッセージ
     */
    public String getNmea() {
        // Polling is served only while no NMEA listener is set; with a listener, NmeaThread takes
        // the engine output and this returns null, as it also does before start.
        if (isStart() && nmeaListener == null) {
            return getNmeaFromJni();
        } else {
            return null;
        }
    }

    /**
     * MADOCAの補正情報を送信する
     *
     * @param data 測位情報
     * @param len  測位情報の長さ
     * @return ステータス
     */
    public Status sendMadoca(byte[] data, int len) {
        // アプリが開始されていない状態で測位結果が呼び出された場合
        if (!isStart()) {
            return Status.ERROR_NOT_STARTED;
        }

        // 引数チェック
        if (data == null || len <= 0) {
            return Status.ERROR_INVALID_PARAMETER;
        }

        // 準天頂からの補正情報を継承
        sendMadocaPPP(data, len);
        return Status.SUCCESS;
    }

    /**
     * 受信機の生データを送信する
     *
     * @param data 測位情報
     * @param len  測位情報の長さ
     * @return ステータス
     */
    public Status sendRaw(byte[] data, int len) {
        // アプリが開始されていない状態で測位結果が呼び出された場合
        if (!isStart()) {
            return Status.ERROR_NOT_STARTED;
        }

        // 引数チェック
        if (data == null || len <= 0) {
            return Status.ERROR_INVALID_PARAMETER;
        }
        // 受信機の生データを送信
        sendRawPPP(data, len);
        return Status.SUCCESS;
    }

    /**
     * 設定情報を取得する
     *
     * @param context コンテキスト
     * @return 設定情報
     */
    public Setting getSetting(Context context) {
        // 引数チェック
        if (context == null) {
            return null;
        }

        // dataDir is resolved once and then reused by start and by EngineThread, which hands it to
        // startPPP.
        if (dataDir == null) {
            // エンジン用iniファイルの保存先を取得する
            File f = context.getExternalFilesDir(null);
            dataDir = f.getPath();
        }
        // ファイル存在確認
        File pppFile = new File(dataDir, PPP_FILE_NAME_INI);
        // A missing ini is put back in place before reading, so readSettings always has a file to
        // parse.
        if (!pppFile.exists()) {
            EngineConfigIO.copyAssetFile(context, dataDir, PPP_FILE_NAME_INI);
        }

        // start treats a null from this same call as an unusable ini.
        return EngineConfigIO.readSettings(dataDir);
    }

    /**
     * 設定情報を保存する
     *
     * @param context  コンテキスト
     * @param settings 設定情報
     * @return 設定結果
     */
    public Status setSetting(Context context, Setting settings) {
        // 引数チェック

        if (context == null || settings == null) {
            return Status.ERROR_INVALID_PARAMETER;
        }

        String destDir = context.getExternalFilesDir(null).getPath();

        File dest = new File(destDir, PPP_FILE_NAME_INI);
        File destBac = null;

        // An existing ini is first renamed to PPP_Engine.ini.org so that a failed write can be
        // rolled back; a failed rename is only logged and the write still goes ahead.
        if (new File(destDir, PPP_FILE_NAME_INI).exists()) {
            // バックアップファイル作成
            destBac = new File(destDir, PPP_FILE_NAME_INI + ".org");
            if (!dest.renameTo(destBac)) {
                Log.w(TAG, "File Rename Error");
            }
        }

        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(Paths.get(dest.getPath()),
                StandardCharsets.UTF_8)) {

            // Keys are written in configKeys order, one "key = value;" line each; for example,
            // PPP_STATIC and an elmin of 15.0 give "mode = 7;" and "elmin = 15.0;".
            for (String configKey : Setting.configKeys) {
                String settingValue = "";
                switch (configKey) {
                    case "strs[0]":
                        settingValue = String.valueOf(settings.getRoverStreamType().code);
                        break;
                    case "paths[0]": {
                        String path = settings.getRoverPath();
                        // String values are wrapped in double quotes, and the Setting setters
                        // refuse newlines, so each value stays on its own line.
                        settingValue = "\"" + path + "\"";
                        break;
                    }
                    case "rover_antenna": {
                        String antenna = settings.getRoverAntenna();
                        settingValue = "\"" + antenna + "\"";
                        break;
                    }
                    case "mode":
                        settingValue = String.valueOf(settings.getMode().code);
                        break;
                    case "elmin":
                        settingValue = String.valueOf(settings.getElmin());
                        break;
                }

                bufferedWriter.write(String.format("%s = %s;", configKey, settingValue));
                bufferedWriter.newLine();

            }
            // バックアップファイル削除
            if ((destBac != null) && !destBac.delete()) {
                Log.w(TAG, "File Delete Error");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // エラーが発生した場合はバックアップファイルを設定ファイルに置き換える
            if ((destBac != null) && !destBac.renameTo(dest)) {
                Log.w(TAG, "File Rename Error");
            }
            return Status.INVALID_SETTING;
        }
        return Status.SUCCESS;
    }

    /**
     * セッション開始
     *
     * @param context コンテキスト
     * @param looper  コールバックを実行するLooper
     * @return ステータス
     */
    public Status start(Context context, Looper looper) {
        // 引数チェック
        if (context == null) {
            return Status.ERROR_INVALID_PARAMETER;
        }

        // 開始済みの場合
        if (isStart()) {
            return Status.ERROR_ALREADY_STARTED;
        }

        if (dataDir == null) {
            File f = context.getExternalFilesDir(null);
            dataDir = f.getPath();
        }

        // ファイル存在確認
        File pppFile = new File(dataDir, PPP_FILE_NAME_ATX);
        if (!pppFile.exists()) {
            EngineConfigIO.copyAssetFile(context, dataDir, PPP_FILE_NAME_ATX);
        }
        pppFile = new File(dataDir, PPP_FILE_NAME_DCB);
        if (!pppFile.exists()) {
            EngineConfigIO.copyAssetFile(context, dataDir, PPP_FILE_NAME_DCB);
        }
        pppFile = new File(dataDir, PPP_FILE_NAME_INI);
        if (!pppFile.exists()) {
            EngineConfigIO.copyAssetFile(context, dataDir, PPP_FILE_NAME_INI);
        }
        pppFile = new File(dataDir, PPP_FILE_NAME_NAV);
        if (!pppFile.exists()) {
            EngineConfigIO.copyAssetFile(context, dataDir, PPP_FILE_NAME_NAV);
        }

        // INIファイルの設定を取得して、不正な設定がないか確認する
        if (EngineConfigIO.readSettings(dataDir) != null) {
            // The Handler is created before either thread can post to it, and it binds every
            // callback to the caller's Looper.
            mHandler = new Handler(looper);
            engineThread = new EngineThread();
            engineThread.start();
            started = true;
            return Status.SUCCESS;
        }
        return Status.INI_SETTING_ERROR;
    }

    /**
     * セッション解放<br>
     * インスタンス自体を解放するわけではない
     */
    public void stop() {
        if (!isStart()) {
            return;
        }
        // Clearing nmeaEnabled ends NmeaThread's loop after its current sleep, and nulling
        // mHandler stops further posts; the error listener is kept across sessions.
        stopPPP();
        started = false;
        nmeaEnabled = false;
        engineThread = null;
        nmeaThread = null;
        mHandler = null;
        nmeaListener = null;
    }

    /**
     * セッション状態の確認
     *
     * @return セッションの状態
     */
    public boolean isStart() {
        return started;
    }

    /**
     * NMEAMessageListenerを設定します。
     *
     * @param listener NMEAMessageListener
     */
    public void setNmeaMessageListener(OnNmeaMessageListener listener) {
        this.nmeaListener = listener;
        // One NmeaThread is started on the first set; later calls while it runs only swap the
        // listener. Before start, the thread loops without posting until mHandler exists.
        if (!nmeaEnabled) {
            // NMEA通知スレッドを開始
            nmeaEnabled = true;
            // Message送信スレッド
            nmeaThread = new NmeaThread();
            nmeaThread.start();
        }
    }

    /**
     * NMEAMessageListenerを削除します。
     */
    public void removeNmeaMessageListener() {
        nmeaListener = null;
        // With nmeaEnabled false the thread leaves its loop, so a later set starts a fresh thread.
        nmeaEnabled = false;
    }

    /**
     * プロセッシングエンジン停止リスナを設定します。
     * @param listener PPPErrorListener
     */
    public void setPPPErrorListener(OnPPPErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * プロセッシングエンジン停止リスナを削除します。
     */
    public void removePPPErrorListener() {
        this.errorListener = null;
    }



    /**
     * 収束状態を検索する
     *
     * @return 収束状態
     */
    public double getConvergence() {
        if (!isStart()) {
            // -1.0 signals that no session is running; while started, the value comes straight
            // from the engine.
            return -1.0;
        }
        return getConvergenceFromJni();
    }

    /**
     * ストリーム状態の確認
     *
     * @return ストリーム情報のリスト
     */
    public List<StreamStatus> getStreamStatus() {
        if (!isStart()) {
            return null;
        }

        // The engine reports streams as ";"-separated "type,address,state,traffic" records. For
        // example, "0,rx,1,512;1,caster,1,0" gives a connected ROVER with traffic 512 and a MADOCA
        // entry that is not connected because its traffic is 0.
        String[] responses = getStreamsFromJni().split(";");
        List<StreamStatus> streams = new ArrayList<>();
        for (String response : responses) {
            String[] param = response.split(",");
            StreamStatus.DataType type;
            switch (Integer.parseInt(param[0])) {
                case 0:
                    type = StreamStatus.DataType.ROVER;
                    break;
                case 1:
                    type = StreamStatus.DataType.MADOCA;
                    break;
                // Type codes other than 0 and 1 are skipped rather than mapped to UNKNOWN.
                default:
                    continue;
            }

            String address = param[1];

            boolean connected = true;
            if (1 != Integer.parseInt(param[2])) {
                connected = false;
            }

            int traffic = Integer.parseInt(param[3]);
            // A stream counts as connected only when its state field is 1 and its traffic is
            // non-zero.
            if (traffic == 0) {
                connected = false;
            }

            streams.add(new StreamStatus(type, address, connected, traffic));
        }

        return streams;
    }

    /**
     * シングルトンパターン用インスタンスホルダー
     */
    public static class InstanceHolder {
        public static final PPPService INSTANCE = new PPPService();
    }

    /**
     * NMEA受信スレッド
     */
    public class NmeaThread extends Thread {
        /**
         * Polls about every 30 ms while nmeaEnabled is set, and posts each read to the Handler, so
         * the native call and the listener both run on the Looper's thread.
         */
        @Override
        public void run() {
            while (nmeaEnabled) {
                Handler handler = mHandler;
                if (handler == null) {
                    continue;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (nmeaListener != null) {
                            String nmeaMessage = getNmeaFromJni();
                            // Only the second comma field of the first line, the time, decides
                            // whether to notify; for example, "$GPGGA,120000.00,..." is delivered
                            // once, however many polls return it.
                            String tmp = nmeaMessage.split("\n")[0];
                            String[] fixData = tmp.split(",");
                            // 時刻が変わった場合のみ通知する
                            if (!lastNmeaTime.equals(fixData[1])) {

                                // lastNmeaTime survives across listeners and sessions, so a first
                                // message whose time equals the last one delivered is not
                                // delivered.
                                lastNmeaTime = fixData[1];
                                nmeaListener.onNmeaMessage(nmeaMessage);
                            }

                        }
                    }
                });

                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Log.e("GetResultThread", e.toString());
                }

            }
        }
    }

    /**
     * GNSSEngineスレッド
     */
    public class EngineThread extends Thread {
        /**
         * startPPP blocks while the engine runs. A non-zero return clears the session flags and
         * the NMEA listener, and then notifies the error listener through the Handler when both
         * still exist.
         */
        @Override
        public void run() {
            // 準天頂測位開始
            int returnCode = startPPP(dataDir);
            // 0以外で終了した場合、ステータスを変更して利用者に通知を行う。
            if (returnCode != 0) {
                // 停止状態にする
                setStarted(PPPService.this, false);
                nmeaEnabled = false;
                nmeaListener = null;

                // 通知先が存在する場合
                if (PPPService.this.errorListener != null) {
                    // mHandler is copied to a local because stop can null the field from another
                    // thread.
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                PPPService.this.errorListener.onErrorOccurred(ErrorCode.FAILED_START_ENGINE);
                            }
                        });
                    }
                }
            }
        }
    }

    public final native double getConvergenceFromJni();

    public final native void sendMadocaPPP(byte[] data, int len);

    public final native void sendRawPPP(byte[] data, int len);

    /**
     * GNSSエンジン起動
     *
     * @param pInitFile
     *            初期化ファイル
     * @return 起動ステータス
     */
    public final native int startPPP(String pInitFile);

    /**
     * GNSSエンジン終了
     */
    public final native void stopPPP();

    public final native String getNmeaFromJni();

    public final native String getStreamsFromJni();

    /**
     * 動作状態を設定
     *
     * @return 設定した動作状態
     */
    public static boolean setStarted(PPPService ppp, boolean started) {
        // Lets EngineThread clear the flag; the method returns the value it just stored.
        ppp.started = started;
        return started;
    }

    public boolean started;

    static {
        // The native library is loaded once, when the class initializes, before any native method
        // here can run.
        System.loadLibrary("pppengine");
    }

    public NmeaThread nmeaThread;
    public EngineThread engineThread;
    public boolean nmeaEnabled;
    public OnNmeaMessageListener nmeaListener;
    public OnPPPErrorListener errorListener;
    /**
     * Starts empty, so the first non-empty NMEA time always differs from it and is delivered.
     */
    public String lastNmeaTime = "";

    private static final String TAG = "a";
    private static final String PPP_FILE_NAME_ATX = "PPP_Engine.atx";
    private static final String PPP_FILE_NAME_DCB = "PPP_Engine.dcb";
    private static final String PPP_FILE_NAME_INI = "PPP_Engine.ini";
    private static final String PPP_FILE_NAME_NAV = "PPP_Engine.nav";

    public Handler mHandler;
    public String dataDir;
}
