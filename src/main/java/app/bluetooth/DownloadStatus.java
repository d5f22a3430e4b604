/*
 * Pairs a numeric download status code with an optional message.
 */
package app.bluetooth;

public final class DownloadStatus
{
	public int code;
	public String message;
}
