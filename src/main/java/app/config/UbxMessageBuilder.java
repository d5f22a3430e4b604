/*
 * Builds configuration messages from a ReceiverSettings held in owner and sends them through a
 * BluetoothConnection held in device. Both fields are Object and are cast at each use. Each send
 * encodes into the connection's buffer and then flushes it. The polling calls wait up to 800 or
 * 2000 ms for a reply packet and return null on timeout. buildConfigMessage only fills a
 * SessionMessage from wifi, NTRIP and data-server settings chosen by mask bits, and returns it
 * unsent.
 */
package app.config;

import java.net.InetAddress;

import app.bluetooth.BluetoothConnection;
import app.gnss.DeviceInfo;
import app.gnss.DmpConfig;
import app.gnss.FlagMessage;
import app.gnss.SerialConfig;
import app.gnss.SessionMessage;
import app.service.DataServer;
import util.NumberParser;

public final class UbxMessageBuilder {
   public Object owner;
   public boolean enabled;
   public Object device;
   public Object deviceState;

   /**
    * The mask picks the sections: bit 2 fills the NTRIP server fields and takes precedence over
    * bit 4 (client fields), and bit 2048 adds the data server. The mask is stored in counter.
    */
   public final SessionMessage buildConfigMessage(int mask) {
      SessionMessage message = new SessionMessage();
      String text = (String)((ReceiverSettings)this.owner).connState.wifi.lineOne;

      // Each field is zero-filled first, so shorter text ends in zero bytes. The text's
      // default-charset bytes are cut to the field (32, 64 or 500 bytes).
      for(int i = 0; i < 32; ++i) {
         message.key[i] = 0;
      }

      byte[] bytes = text.getBytes();
      System.arraycopy(bytes, 0, message.key, 0, Math.min(bytes.length, message.key.length));
      text = (String)((ReceiverSettings)this.owner).connState.wifi.lineTwo;

      for(int i = 0; i < 64; ++i) {
         message.label[i] = 0;
      }

      bytes = text.getBytes();
      System.arraycopy(bytes, 0, message.label, 0, Math.min(bytes.length, message.label.length));
      StatusViewHolder viewHolder = ((ReceiverSettings)this.owner).connState.wifi;
      // The address fields are filled only when the view holder is not visible; otherwise they
      // keep their defaults.
      if(!viewHolder.visible) {
         // dotted IPv4 strings are packed big-endian into an int
         String[] octets = NumberParser.split('.', (String)viewHolder.lineThree);
         if(octets.length == 4) {
            message.retries = NumberParser.parseOctet(octets[0]) << 24 & -16777216 | NumberParser.parseOctet(octets[1]) << 16 | NumberParser.parseOctet(octets[2]) << 8 | NumberParser.parseOctet(octets[3]);
         } else {
            message.retries = 0;
         }

         octets = NumberParser.split('.', (String)((ReceiverSettings)this.owner).connState.wifi.panel);
         if(octets.length == 4) {
            message.mode = NumberParser.parseOctet(octets[0]) << 24 & -16777216 | NumberParser.parseOctet(octets[1]) << 16 | NumberParser.parseOctet(octets[2]) << 8 | NumberParser.parseOctet(octets[3]);
         } else {
            message.mode = 0;
         }

         octets = NumberParser.split('.', (String)((ReceiverSettings)this.owner).connState.wifi.labelF);
         if(octets.length == 4) {
            message.timeout = NumberParser.parseOctet(octets[0]) << 24 & -16777216 | NumberParser.parseOctet(octets[1]) << 16 | NumberParser.parseOctet(octets[2]) << 8 | NumberParser.parseOctet(octets[3]);
         } else {
            message.timeout = 0;
         }
      }

      if((mask & 2) > 0) {
         NtripSettings gnssSettings = ((ReceiverSettings)this.owner).gnssState;
         // saveHostName sends the host text as typed. Otherwise a blocking DNS lookup is made, and
         // the numeric address is used only if it has four dotted parts, so an IPv6 result or a
         // failed lookup falls back to the typed host.
         if(gnssSettings.saveHostName) {
            message.flags(gnssSettings.srvHost);
         } else {
            try {
               InetAddress address = InetAddress.getByName(((ReceiverSettings)this.owner).gnssState.srvHost);
               message.flags(address != null && NumberParser.split('.', address.getHostAddress()).length == 4 ? address.getHostAddress() : ((ReceiverSettings)this.owner).gnssState.srvHost);
            } catch (Exception e) {
               message.flags(((ReceiverSettings)this.owner).gnssState.srvHost);
            }
         }

         gnssSettings = ((ReceiverSettings)this.owner).gnssState;
         message.flags = gnssSettings.srvPort;
         text = gnssSettings.srvMountpoint;

         for(int i = 0; i < 64; ++i) {
            message.token[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.token, 0, Math.min(bytes.length, message.token.length));
         text = ((ReceiverSettings)this.owner).gnssState.srvPassword;

         for(int i = 0; i < 64; ++i) {
            message.salt[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.salt, 0, Math.min(bytes.length, message.salt.length));
         // Only the server section fills the 500-byte payload, with the settings' text form; the
         // client section clears it.
         text = ((ReceiverSettings)this.owner).buildNtripSettings().toText();

         for(int i = 0; i < 500; ++i) {
            message.payload[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.payload, 0, Math.min(bytes.length, message.payload.length));
      } else if((mask & 4) > 0) {
         NtripSettings gnssSettings = ((ReceiverSettings)this.owner).gnssState;
         if(gnssSettings.saveHostName) {
            message.flags(gnssSettings.host);
         } else {
            try {
               InetAddress address = InetAddress.getByName(((ReceiverSettings)this.owner).gnssState.host);
               message.flags(address != null && NumberParser.split('.', address.getHostAddress()).length == 4 ? address.getHostAddress() : ((ReceiverSettings)this.owner).gnssState.host);
            } catch (Exception e) {
               message.flags(((ReceiverSettings)this.owner).gnssState.host);
            }
         }

         gnssSettings = ((ReceiverSettings)this.owner).gnssState;
         message.flags = gnssSettings.port;
         text = gnssSettings.mountpoint;

         for(int i = 0; i < 64; ++i) {
            message.token[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.token, 0, Math.min(bytes.length, message.token.length));
         text = ((ReceiverSettings)this.owner).gnssState.username;

         // The 32-byte name field is written only in the client section, with the username.
         for(int i = 0; i < 32; ++i) {
            message.name[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.name, 0, Math.min(bytes.length, message.name.length));
         text = ((ReceiverSettings)this.owner).gnssState.password;

         for(int i = 0; i < 64; ++i) {
            message.salt[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.salt, 0, Math.min(bytes.length, message.salt.length));
         text = "";

         for(int i = 0; i < 500; ++i) {
            message.payload[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.payload, 0, Math.min(bytes.length, message.payload.length));
      }

      if((mask & 2048) > 0) {
         DataServer dataServer = ((ReceiverSettings)this.owner).connState.dataServer;
         message.status = dataServer.port;
         text = dataServer.host;

         for(int i = 0; i < 64; ++i) {
            message.extra[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.extra, 0, Math.min(bytes.length, message.extra.length));
         text = "";

         for(int i = 0; i < 32; ++i) {
            message.nonce[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.nonce, 0, Math.min(bytes.length, message.nonce.length));
         text = "";

         for(int i = 0; i < 32; ++i) {
            message.signature[i] = 0;
         }

         bytes = text.getBytes();
         System.arraycopy(bytes, 0, message.signature, 0, Math.min(bytes.length, message.signature.length));
      }

      message.counter = mask;
      return message;
   }

   /**
    * Sends a poll request. With await false it returns null right after the flush; with await true
    * it returns the reply only if one arrives within 800 ms.
    */
   public final DeviceInfo requestPortMessage(boolean await) {
      DeviceInfo message = new DeviceInfo();
      message.encode(((BluetoothConnection)this.device).buffer, true);
      ((BluetoothConnection)this.device).flush(false);
      if(await && ((BluetoothConnection)this.device).awaitPacket(message, 800)) {
         return message;
      }

      return null;
   }

   /**
    * Returns null if there is no connection or no reply within 2 s; otherwise it returns the
    * decoded port configuration.
    */
   public final SerialConfig pollPortConfig() {
      BluetoothConnection connection = (BluetoothConnection)this.device;
      if(connection != null) {
         SerialConfig config = new SerialConfig();
         config.encode(connection.buffer, true);
         ((BluetoothConnection)this.device).flush(false);
         if(!((BluetoothConnection)this.device).awaitPacket(config, 2000)) {
            return null;
         }

         String.format("UbxCfgPrt portID:%d txReady:%d mode:%d baudRate:%d inProtoMask:%d outProtoMask:%d flags:%d supportFunction:%d", Integer.valueOf(config.protocol), Short.valueOf(config.reserved), Integer.valueOf(config.inMask), Integer.valueOf(config.baudRate), Short.valueOf(config.dataBits), Short.valueOf(config.stopBits), Short.valueOf(config.parity), Byte.valueOf(config.flagsB));
         return config;
      }

      return null;
   }

   /**
    * The flag byte is 8 when enabling and 16 when disabling. The enabling message is encoded and
    * flushed twice.
    */
   public final void sendPortConfig(boolean enable) {
      DeviceInfo message = new DeviceInfo();
      message.flags = 0;
      message.flags = (byte)((enable ? 8 : 16) & 255);
      message.encode(((BluetoothConnection)this.device).buffer, false);
      ((BluetoothConnection)this.device).flush(true);
      if(enable) {
         message.encode(((BluetoothConnection)this.device).buffer, false);
         ((BluetoothConnection)this.device).flush(true);
      }

   }

   /**
    * Returns 0 without sending anything while disabled, and 1 after sending. While in NTRIP server
    * mode, the UBX bit 1, the NMEA mask and the filter bits 1, 2 and 4 are left unset.
    */
   public final int sendFixMessage(int msgMask, boolean forceUbx) {
      if(!this.enabled) {
         return 0;
      } else {
         DmpConfig config = new DmpConfig();
         config.ubxMsgs = 0;
         config.nmeaMsgs = 0;
         config.matrix = new float[9];
         config.compassOffset = 0.0F;
         config.rollOffset = 0.0F;
         config.pitchOffset = 0.0F;
         config.yawOffset = 0.0F;
         config.lpfFlags = 0;
         config.extFlags = 5;
         config.msgClass = -84;
         config.length = 56;
         config.setMountRotation(0);
         if((forceUbx || (((ReceiverSettings)this.owner).logFlags & 1) > 0) && !((ReceiverSettings)this.owner).gnssState.isNtripServer()) {
            config.ubxMsgs |= 1;
         }

         // The caller's bits are ORed in after the logging bit, so msgMask can add bits but cannot
         // clear bit 1.
         config.ubxMsgs = (byte)(msgMask | config.ubxMsgs);
         config.setMountRotation(((ReceiverSettings)this.owner).dmpMounting);
         if(!((ReceiverSettings)this.owner).gnssState.isNtripServer()) {
            config.nmeaMsgs = (byte)(((ReceiverSettings)this.owner).connState.valid & 255);
         }

         config.lpfFlags = 0;
         ReceiverSettings settings = (ReceiverSettings)this.owner;
         if((settings.dmpFlags & 4) != 0 && !settings.gnssState.isNtripServer()) {
            config.lpfFlags |= 1;
         }

         settings = (ReceiverSettings)this.owner;
         if((settings.dmpFlags & 8) != 0 && !settings.gnssState.isNtripServer()) {
            config.lpfFlags |= 2;
         }

         settings = (ReceiverSettings)this.owner;
         // dmpFlags maps to lpfFlags as 4→1, 8→2, 32→8, 64→16 and 16→4. For example, dmpFlags 36
         // outside server mode gives 1|8 = 9.
         byte fusionFlags = settings.dmpFlags;
         if((fusionFlags & 32) != 0) {
            config.lpfFlags |= 8;
         }

         // The sign bit replaces lpfFlags with 64, dropping bits set above but keeping the 16 and
         // 4 set below. For example, dmpFlags 0xC0 gives 64|16 = 80. Without it, dynamics model 3
         // sets the top bit.
         if((fusionFlags & -128) != 0) {
            config.lpfFlags = 64;
         } else if(settings.nav5Dynamics == 3) {
            config.lpfFlags |= -128;
         }

         if((fusionFlags & 64) != 0) {
            config.lpfFlags |= 16;
         }

         if((fusionFlags & 16) != 0 && !settings.gnssState.isNtripServer()) {
            config.lpfFlags |= 4;
         }

         settings = (ReceiverSettings)this.owner;
         // The default extFlags of 5 set earlier is replaced here by the low byte of cogLpfRate.
         config.extFlags = (byte)settings.cogLpfRate;
         config.compassOffset = settings.compassOffset;
         config.rollOffset = settings.rollOffset;
         config.pitchOffset = settings.pitchOffset;
         config.yawOffset = settings.antHeight;
         config.encode(((BluetoothConnection)this.device).buffer, false);
         ((BluetoothConnection)this.device).flush(true);
         return 1;
      }
   }

   public final void sendNavConfig(boolean enableMsgs, boolean extended, byte flags) {
      DeviceInfo message = new DeviceInfo();
      // Message bits come from the settings mask plus bit 1 only when enableMsgs is set, and bit
      // 1024 is added for extended. For example, (false, true) sends 1024.
      int mask = (enableMsgs ? ((ReceiverSettings)this.owner).computeMsgMask() | 1 : 0) | (extended ? 1024 : 0);
      ReceiverSettings settings = (ReceiverSettings)this.owner;
      boolean connected = settings.connState.connected;
      message.count = mask;
      message.flags = flags;
      message.encode(((BluetoothConnection)this.device).buffer, false);
      ((BluetoothConnection)this.device).flush(true);
   }
}
