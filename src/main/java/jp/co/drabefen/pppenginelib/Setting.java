/*
 * Holds the five values that PPPService.setSetting writes to the engine ini. The setters check
 * their input and report rejection by returning false, leaving the old value in place. configKeys
 * fixes which keys are written and in what order. The Mode and StreamType enums carry the numeric
 * codes written for mode and strs[0].
 */
package jp.co.drabefen.pppenginelib;

public class Setting {
    /** 最小仰角(EL角度)を取得する
     * @return EL角度
     */
    public double getElmin() {
        return elmin;
    }

    /** 収束方式を取得する
     * @return 収束方式
     */
    public Mode getMode() {
        return mode;
    }

    /** 受信機アンテナタイプを取得する
     * @return 受信機アンテナタイプ
     */
    public String getRoverAntenna() {
        return roverAntenna;
    }

    /** 受信機のパスまたはIPアドレス
     * @return パスまたはIPアドレス
     */
    public String getRoverPath() {
        return roverPath;
    }

    /** 受信機のストリームタイプ
     * @return 受信機のストリームタイプ
     */
    public StreamType getRoverStreamType() {
        return roverStreamType;
    }

    /** 最小仰角(EL角度)を設定する
     * @param elmin EL角度(0～90)
     * @return true:成功、false失敗
     */
    public boolean setElmin(double elmin) {
        // The range is inclusive, so 0 and 90 are accepted, while -1 or 90.5 return false and
        // leave elmin unchanged.
        if ((0 > elmin) || (90 < elmin)) {
            return false;
        }
        this.elmin = elmin;
        return true;
    }

    /** 収束方式を設定する
     * @param mode 収束方式。null不可
     * @return true:成功、false失敗
     */
    public boolean setMode(Mode mode) {
        if (mode == null) {
            return false;
        }
        this.mode = mode;
        return true;
    }

    /** 受信機アンテナタイプを設定する
     * @param roverAntenna 受信機アンテナタイプ
     * @return true:成功、false失敗
     */
    public boolean setRoverAntenna(String roverAntenna) {
        // Up to 64 characters are accepted, and a newline is refused so the value cannot break its
        // quoted ini line; a null argument throws from length() instead of returning false.
        if (64 < roverAntenna.length()) {
            return false;
        }
        if (roverAntenna.contains("\n")) {
            return false;
        }
        this.roverAntenna = roverAntenna;
        return true;
    }

    /** 受信機のパスまたはIPアドレスを設定する
     * @param roverPath パスまたはIPアドレス
     * @return true:成功、false失敗
     */
    public boolean setRoverPath(String roverPath) {
        // Same rules as setRoverAntenna, with a limit of 1024 characters.
        if (1024 < roverPath.length()) {
            return false;
        }
        if (roverPath.contains("\n")) {
            return false;
        }
        this.roverPath = roverPath;
        return true;
    }

    /** 受信機のストリームタイプを設定する
     * @param roverStreamType ストリームタイプ
     * @return true:成功、false失敗
     */
    public boolean setRoverStreamType(StreamType roverStreamType) {
        if (roverStreamType == null) {
            return false;
        }
        this.roverStreamType = roverStreamType;
        return true;
    }

    /**
     * This order is the line order of the written ini; a key added here also needs a case in
     * setSetting's switch, or it is written with an empty value.
     */
    public static final String[] configKeys = new String[] {"rover_antenna", "strs[0]", "paths[0]", "mode", "elmin"};

    /**
     * 収束方式
     */
    public enum Mode {
        /* モード定義 */
        PPP_KINEMATIC(6),
        PPP_STATIC(7);
        /** プロパティの数値 */
        public final int code;

        Mode(int idex) {
            // code is the number that setSetting writes to the ini for this mode.
            this.code = idex;
        }

    }

    /**
     * ストリームタイプ
     */
    public enum StreamType {
        NONE(0),
        NTRIP_CLIENT(7),   // NTRIPクライアント
        API(10);

        /** プロパティの数値 */
        public final int code;

        StreamType(int idex) {
            // code is the number that setSetting writes as strs[0].
            this.code = idex;
        }

    }

    /**
     * 最小仰角(EL角度)
     */
    public double elmin;
    /**
     * 収束方式
     */
    public Mode mode;
    /**
     * 受信機アンテナタイプ
     */
    public String roverAntenna;
    /**
     * 受信機のパスまたはIPアドレス
     */
    public String roverPath;
    /**
     * 受信機のストリームタイプ
     */
    public StreamType roverStreamType;
}
