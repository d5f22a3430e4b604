/*
 * Socket handler with two modes chosen by constructor. For a TcpClientSource (mode 0), connect
 * keeps dialing host and port, waiting the owner's retry delay between failures, until a socket
 * exists or close2 is called. For an NtripSourceBase (mode 1), it listens on host and port,
 * accepts one client and reads its request through readData and parseData. It answers ICY 200 OK
 * only when the requested mount matches the source's mountPoint. In mode 1, close2 also shuts the
 * listening socket.
 */
package app.stream;

import android.net.Network;

import app.menu.CoordinateHelper;

import e.ConfigHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;

import jp.garmerix.jaltetor.gnss.ntrip.NtripSourceBase;

public class NtripTcpConnection extends SocketHandler {
    public Object serverSocket = null;
    public Object network;
    public final BaseStream owner;
    public final int mode;

    /**
     * Binds the listener at once with a backlog of 50. On failure the field stays null, the
     * message goes to errorMessage, and connect retries the bind.
     */
    public NtripTcpConnection(NtripSourceBase source, String host, int port) {
        super(host, port);
        this.mode = 1;
        this.owner = source;
        this.network = source;

        ServerSocket socket = null;
        try {
            socket = new ServerSocket(port, 50, InetAddress.getByName(host));
        } catch (IOException e3) {
            String msg = e3.getMessage();
            if (msg != null) {
                this.errorMessage = msg;
            } else {
                this.errorMessage = e3.toString();
            }
        }
        this.serverSocket = socket;
    }

    public NtripTcpConnection(TcpClientSource source, String host, int port) {
        super(host, port);
        this.mode = 0;
        this.owner = source;
        this.network = null;
    }

    /**
     * The listener field is cleared only when its close succeeds. The base method closes the
     * client socket in both modes.
     */
    @Override
    public final void close2() {
        switch (this.mode) {
            case 0:
            default:
            super.close2();
            return;
            case 1:
            Object socket = this.serverSocket;
            if (((ServerSocket) socket) != null) {
                try {
                    ((ServerSocket) socket).close();
                    this.serverSocket = null;
                } catch (IOException e6) {
                }
            }
            super.close2();
        }
    }

    @Override
    public void connect() {
        String currentHost = host;
        int currentPort = port;
        switch (this.mode) {
            case 0:
            // The loop ends on a created socket or once close2 sets closed. This mode's
            // constructor leaves network null, so the Network branch needs both fields set
            // elsewhere, and the usual path is a plain Socket.
            while (!closed) {
              try {
                state = 1;
                // in client mode the field holds an optional local address to bind to
                if ((InetAddress) this.serverSocket != null) {
                    if ((Network) this.network != null) {
                        socket = ((Network) this.network).getSocketFactory().createSocket(currentHost, currentPort, (InetAddress) this.serverSocket, 0);
                    }
                } else {
                    socket = new Socket(currentHost, currentPort);
                }
                if (socket != null) {
                    return;
                }
              } catch (Exception e3) {
                  // The failure message is kept for getErrorMessage. The thread then waits
                  // getRetryDelay, 5000 ms in TcpClientSource, with state 9 before retrying.
                  String msg = e3.getMessage();
                  if (msg != null) {
                      this.errorMessage = msg;
                  } else {
                      this.errorMessage = e3.toString();
                  }
              }
              try {
                  this.state = 9;
                  Thread.sleep(((TcpClientSource) this.owner).getRetryDelay());
              } catch (InterruptedException e2) {
                  e2.printStackTrace();
                  // An interrupt during the wait goes straight to the next attempt.
                  continue;
              }
            }
            return;
            default:
            try {
                // A failed earlier bind is retried here. accept then blocks with state 3 until a
                // client connects or close2 closes the listener, which lands in the catch.
                if ((ServerSocket) this.serverSocket == null) {
                    ServerSocket serverSocket = null;
                    try {
                        serverSocket = new ServerSocket(currentPort, 50, InetAddress.getByName(currentHost));
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        if (msg != null) {
                            this.errorMessage = msg;
                        } else {
                            this.errorMessage = e.toString();
                        }
                    }
                    this.serverSocket = serverSocket;
                }
                Object listener = this.serverSocket;
                if ((ServerSocket) listener != null) {
                    this.state = 3;
                    socket = ((ServerSocket) listener).accept();
                    String sockRemote = socket.getRemoteSocketAddress().toString();
                }
            } catch (Exception e2) {
                String msg = e2.getMessage();
                if (msg != null) {
                    this.errorMessage = msg;
                } else {
                    this.errorMessage = e2.toString();
                }
            }
            return;
        }
    }

    @Override
    public boolean isReadyToRead() {
        // A client connection is ready at once; a server connection first reads and checks the
        // incoming request.
        switch (this.mode) {
            case 0:
            return true;
            default:
            return readData();
        }
    }

    @Override
    public boolean parseData(byte[] buf, int readBytes) {
        String[] handshakeLines;
        boolean result = true;
        switch (this.mode) {
            case 0:
            return true;
            default:
            // answers an incoming NTRIP request when it asks for the configured mount point
            NtripSourceBase source = (NtripSourceBase) this.owner;
            boolean handled1 = false;
            try {
                // Input that is empty or starts with CR or LF yields no lines, and the request is
                // refused. Otherwise the bytes are decoded as UTF-8 and split on CRLF.
                if (buf != null && readBytes != 0) {
                    if (buf[0] == '\r' || buf[0] == '\n') {
                        handshakeLines = null;
                    } else {
                        handshakeLines = new String(buf, 0, readBytes, "utf8").split(new String(new byte[]{13, 10}));
                    }
                } else {
                    handshakeLines = null;
                }
            } catch (Exception e) {
                handshakeLines = null;
            }
            CoordinateHelper response = null;
            if (handshakeLines != null && handshakeLines.length != 0) {
                String requestLine = handshakeLines[0];
                ConfigHolder header = null;
                if (requestLine != null) {
                    // The request line must split on spaces into exactly three parts; otherwise no
                    // response is built and the method returns false.
                    String[] parts = requestLine.split(new String(new byte[]{' '}));
                    if (parts == null || parts.length == 3) {
                        header = new ConfigHolder(parts[0], parts[1], parts[2]);
                    }
                }
                if (header != null) {
                    // headerEnd is the first empty line, or the line count if there is none. Since
                    // split drops trailing empty strings, it is usually the count: [GET /
                    // HTTP/1.0, Host: h] gives headerEnd 2 and header lines [Host: h].
                    int headerEnd = 0;
                    while (true) {
                        if (headerEnd < handshakeLines.length) {
                            if (handshakeLines[headerEnd].isEmpty()) {
                                break;
                            } else {
                                headerEnd++;
                            }
                        } else {
                            headerEnd = handshakeLines.length;
                            break;
                        }
                    }
                    String[] hdrLines = Arrays.copyOfRange(handshakeLines, 1, headerEnd);
                    HashMap<String, String> params = null;
                    if (hdrLines != null && hdrLines.length != 0) {
                        params = new HashMap<>();
                        String[] paramArr = hdrLines;
                        int paramLen = paramArr.length;
                        int i = 0;
                        while (i < paramLen) {
                            String p2 = paramArr[i];
                            // Each header splits at its first colon only, so values keep later
                            // colons. The value is trimmed but the key is not, and lines without a
                            // colon are skipped.
                            String[] kv = p2.split(":", 2);
                            if (kv == null || kv.length == 2) {
                                params.put(kv[0], kv[1].trim());
                            }
                            i++;
                        }
                    } else {
                        params = new HashMap<>();
                    }
                    response = new CoordinateHelper(header, hdrLines, params);
                }
            }
            byte[] payload = null;
            if (response != null) {
                // The stored request value, minus its first character, must equal mountPoint. A
                // match writes the reply through the source and returns true; a mismatch returns
                // false, which makes run close the connection.
                String mountRequest = ((String) ((ConfigHolder) response.primary).store).substring(1);
                if (mountRequest.equals(source.mountPoint)) {
                    payload = "ICY 200 OK\r\n\r\n".getBytes();
                } else {
                    result = false;
                }
                if (payload != null) {
                    source.write(payload, payload.length);
                }
                handled1 = result;
            }
            return handled1;
        }
    }
}
