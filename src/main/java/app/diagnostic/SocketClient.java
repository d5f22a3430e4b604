/*
 * Sends one command to a socket server and collects a short reply. sendCommand resets the result
 * fields, stores the command and payload, runs this object on a new thread and waits for it to
 * end. connect opens the socket, writes the command number followed by the payload, and reads the
 * reply into response. Errors land in the inherited errorMessage, so success means an empty error
 * and a non-empty response.
 */
package app.diagnostic;

import app.stream.SocketHandler;

import java.io.InputStream;
import java.net.Socket;

public final class SocketClient extends SocketHandler
{
  public int command;
  public String payload;
  public String response;
  
  public final void readResponse() {
    // Waits 100 ms, then polls every millisecond until 7 bytes are available or 30 seconds pass,
    // and reads no more than is available, capped by the buffer length. After a timeout, fewer
    // than 7 bytes are still read; zero available gives an empty response.
    final byte[] buffer = super.buffer;
    try {
      final long currentTimeMillis = System.currentTimeMillis();
      Thread.sleep(100L);
      final InputStream inputStream = super.socket.getInputStream();
      int available;
      // Wait up to 30 seconds for at least 7 bytes
      while (true) {
        available = inputStream.available();
        if (available >= 7 || System.currentTimeMillis() - currentTimeMillis >= 30000L) {
          break;
        }
        Thread.sleep(1L);
      }
      final int read = inputStream.read(buffer, 0, Math.min(available, buffer.length));
      if (read > 0) {
        this.response = new String(buffer, 0, read);
      }
      else {
        this.response = "";
      }
    }
    catch (Exception ex) {
      final String message = ex.getMessage();
      if (message != null) {
        super.errorMessage = message;
      }
      else {
        super.errorMessage = ex.toString();
      }
    }
  }
  
  @Override
  public final void connect() {
    // Up to three attempts. Each failure records its message, clears the socket and tries again,
    // while a success or a closed handler ends the loop.
    for (int i = 0; i < 3; ++i) {
      if (super.closed) {
        return;
      }
      try {
        super.state = 1;
        super.socket = new Socket(super.host, super.port);
        // The command number is sent as decimal text ahead of the payload, so command 3 with
        // payload AB sends the bytes of 3AB.
        final byte[] bytes = (Integer.toString(this.command) + this.payload).getBytes();
        this.writeData(bytes, bytes.length);
        this.readResponse();
      }
      catch (Exception ex) {
        final String message = ex.getMessage();
        if (message != null) {
          super.errorMessage = message;
        }
        else {
          super.errorMessage = ex.toString();
        }
        super.socket = null;
        continue;
      }
      break;
    }
  }
  
  public final boolean sendCommand(final int command, final String s) {
    this.response = "";
    super.errorMessage = "";
    this.command = command;
    this.payload = s;
    final Thread thread = new Thread(this);
    thread.start();
    try {
      thread.join();
      // An empty error and an empty response after the join count as a timeout and close the
      // connection; an interrupt while waiting returns false.
      if (super.errorMessage.equals("") && this.response.equals("")) {
        super.errorMessage = "Socket time out";
        this.close2();
        return false;
      }
      if (super.errorMessage.equals("") && !this.response.equals("")) {
        return true;
      }
    }
    catch (InterruptedException ex) {}
    return false;
  }
  
  @Override
  public final boolean parseData(final byte[] array, final int n) {
    return false;
  }
  
  @Override
  public final boolean isReadyToRead() {
    return true;
  }
  
  public SocketClient(final String s, final int n) {
    super(s, n);
  }
}
