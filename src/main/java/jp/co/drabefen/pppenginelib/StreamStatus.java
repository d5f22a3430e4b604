/*
 * Holds the state of one engine stream, built by PPPService.getStreamStatus: its type, its
 * address, whether it counts as connected, and its traffic.
 */
package jp.co.drabefen.pppenginelib;

/**
 * ストリーム状態を保持したクラス
 */
public class StreamStatus {
    /**
     * getStreamStatus maps only codes 0 and 1, to ROVER and MADOCA, so it does not produce
     * UNKNOWN.
     */
    public enum DataType {
        ROVER,      /* 受信機からの情報 */
        MADOCA,     /* 準天頂からの準天頂GPS補正送信用 */
        UNKNOWN,    /* その他ストリーム */
    }

    public String getAddress() {
        return address;
    }

    public int getTraffic() {
        return traffic;
    }

    public DataType getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * ストリームタイプ
     *
     */
    public final DataType type;

    /**
     * アドレス
     */
    public final String address;

    /**
     * ストリームステータス（接続状態）
     */
    public final boolean connected;

    /**
     * ストリームトラヒック（受信量）
     */
    public final int traffic;

    /**
     * connected already includes the zero-traffic rule that getStreamStatus applies.
     */
    public StreamStatus(DataType streamType, String streamAddress, boolean
            streamStatus, int streamTraffic) {
        this.type = streamType;
        this.address = streamAddress;
        this.connected = streamStatus;
        this.traffic = streamTraffic;
    }

}
