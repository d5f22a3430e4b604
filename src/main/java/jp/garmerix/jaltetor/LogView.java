/*
 * Shows a preview of the file named by the filename intent extra as monospace text. When the type
 * extra is 5, the file is scanned as a binary log. Each message that starts with 0xB5 followed by
 * 'b', or with '$' followed by '@', gets a numbered one-line summary, and its body is skipped
 * using the length from its header; at most 1200 messages are listed. Any other type is read as
 * text and its first 100 lines are shown. The work runs in onStart, and a read error ends the
 * preview with whatever was collected so far.
 */
package jp.garmerix.jaltetor;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.garmerix.jaltetor.madoca.R;

public class LogView extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // set the title on the action bar
            actionBar.setTitle("Log viewer");
        }
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int id = item.getItemId();
        if( id == android.R.id.home ){
            onBackPressed();
        } else{
            ret = super.onContextItemSelected(item );
        }

        return ret;
    }


    @Override
    public final void onStart() {
        // Runs on each start, so the preview is rebuilt whenever the activity becomes visible;
        // without a filename extra the view stays empty.
        super.onStart();
        Intent intent = getIntent();
        if (intent.hasExtra("filename")) {
            String filename = intent.getStringExtra("filename");

            // A missing type defaults to 0, which takes the plain-text preview.
            int type = intent.getIntExtra("type", 0);
            if(type == 5){
                File file = new File(filename);
                StringBuilder sb = new StringBuilder();
                InputStream fis = null;
                // cnt counts summarised messages and numbers each line from 1.
                int cnt = 0;
                // The 12-byte header buffer; the little-endian ByteBuffer view reads multi-byte
                // fields from it in place.
                byte[] m_oBufferArray = new byte[12];
                ByteBuffer m_oBuffer = ByteBuffer.wrap(m_oBufferArray);
                m_oBuffer.order(ByteOrder.LITTLE_ENDIAN);
                try {
                    fis = new FileInputStream(file);
                    while (true) {

                        int read = -1;
                        boolean isUBX = false;
                        boolean isSBF = false;
                        // Skips bytes until one of the two sync bytes, so unrecognised data
                        // between messages is passed over. At end of file the next read also
                        // returns -1 and the outer loop ends.
                        while (true) {
                            read = fis.read();
                            if (read == -1) {
                                break;
                            } else {
                                read = (0xFF & read);
                                if (read == 0xB5) {
                                    isUBX = true;
                                    break;
                                } else if (read == 0x24) {
                                    isSBF = true;
                                    break;
                                }
                            }
                        }

                        // If this byte does not complete a known pair, neither branch below runs
                        // and scanning restarts at the next byte.
                        read = fis.read();
                        if (read == -1) {
                            break;
                        }

                        char next = (char) (0xFF & read);

                        int sPayloadLength = 0;
                        if (isUBX && next == 'b') {
                            // The 12 bytes after the sync pair hold class and id in bytes 0 and 1,
                            // a little-endian 16-bit length in bytes 2 and 3, then the first 8
                            // body bytes.
                            read = fis.read(m_oBufferArray, 0, 12);
                            if (read == -1) {
                                break;
                            }
                            // The length is built from byte 2 (low) and byte 3 (high); for example
                            // 0x10 and 0x01 give 272. The short cast makes values over 32767
                            // negative, and then no body bytes are skipped.
                            sPayloadLength = (short) (m_oBufferArray[3] << 8 | (m_oBufferArray[2] & 0xFF));
                            if (m_oBufferArray[0] == 0x02) {
                                if (m_oBufferArray[1] == 0x15) {
                                    m_oBuffer.rewind();
                                    m_oBuffer.position(4);
                                    // Reads an 8-byte little-endian double from body bytes 0 to 7,
                                    // which sit at buffer offsets 4 to 11.
                                    double cp_msec = m_oBuffer.getDouble();
                                    sb.append(cnt + 1);
                                    sb.append(" RAW Obs data ");
                                    sb.append(cp_msec);
                                    sb.append(" len=");
                                } else if (m_oBufferArray[1] == 0x13) {
                                    sb.append(cnt + 1);
                                    sb.append(" RAW Sat navi ");
                                    String gnssId = "";
                                    // The label comes from body byte 0; an unlisted value leaves
                                    // the label empty.
                                    switch (m_oBufferArray[4] & 0xFF) {
                                        case 0x00:
                                            gnssId = "GPS";
                                            break;
                                        case 0x01:
                                            gnssId = "SBAS";
                                            break;
                                        case 0x02:
                                            gnssId = "Galileo";
                                            break;
                                        case 0x03:
                                            gnssId = "BeiDou";
                                            break;
                                        case 0x05:
                                            gnssId = "QZSS";
                                            break;
                                        case 0x06:
                                            gnssId = "GLONASS";
                                            break;
                                        case 0x07:
                                            gnssId = "NavIC";
                                            break;
                                    }
                                    sb.append(gnssId);
                                    sb.append(" len=");
                                } else if (m_oBufferArray[1] == 0x73) {
                                    sb.append(cnt + 1);
                                    sb.append(" RAW QZSS L6 len=");
                                } else if (m_oBufferArray[1] == 0x70) {
                                    sb.append(cnt + 1);
                                    sb.append(" RAW Obs info len=");
                                }
                                sb.append(sPayloadLength);
                                sb.append("\n");
                            } else if (m_oBufferArray[0] == 0x0D) {
                                if (m_oBufferArray[1] == 0x03) {
                                    sb.append(cnt + 1);
                                    sb.append(" TIM Time mark len=");
                                }
                                sb.append(sPayloadLength);
                                sb.append("\n");
                            } else if (m_oBufferArray[0] == 0x01) {
                                if (m_oBufferArray[1] == 0x07) {
                                    sb.append(cnt + 1);
                                    sb.append(" NAV PVT pos velocity time len=");
                                } else if (m_oBufferArray[1] == 0x14) {
                                    sb.append(cnt + 1);
                                    sb.append(" NAV High precision geodetic pos len=");
                                }
                                sb.append(sPayloadLength);
                                sb.append("\n");
                            } else {
                                // Unknown classes print the class and id as signed bytes, and the
                                // length is zeroed so no body is skipped; scanning then resumes
                                // from the byte after the header.
                                sb.append(cnt + 1);
                                sb.append(" UNKNOWN class=");
                                sb.append(m_oBufferArray[0]);
                                sb.append("id");
                                sb.append(m_oBufferArray[1]);
                                sb.append(" len=");
                                sb.append(sPayloadLength);
                                sb.append("\n");
                                sPayloadLength = 0;
                            }

                            // The header read already consumed 8 body bytes, so skipping length-6
                            // passes the other length-8 body bytes plus 2 trailing bytes; for
                            // example length 100 skips 94. End of file stops the skip early, and
                            // the next read ends the outer loop.
                            if (sPayloadLength > 0) {

                                for (int i = 0; i < sPayloadLength - 6; i++) {
                                    if (fis.read() == -1) {
                                        break;
                                    }
                                }
                            }

                            cnt++;
                        } else if (isSBF && next == '@') {
                            // Here the 12 bytes are read as little-endian fields: a 16-bit value
                            // that is passed over, the block id, a 16-bit length, then a 32-bit
                            // value.
                            read = fis.read(m_oBufferArray, 0, 12);
                            if (read == -1) {
                                break;
                            }
                            m_oBuffer.rewind();
                            m_oBuffer.getShort();
                            // Only the low 13 bits form the id; for example 0x2FBB & 0x1FFF =
                            // 4027.
                            int uiId = (m_oBuffer.getShort() & 0x1FFF);
                            // Masking with 0xFFFF reads the length as unsigned, so values up to
                            // 65535 stay positive.
                            sPayloadLength = (m_oBuffer.getShort() & 0x0FFFF);

                            if (uiId == 4027) {
                                // The 32-bit value at offset 6 is divided by 1000 for display; for
                                // example 345600000 prints 345600.0.
                                double cp_msec = ((double) m_oBuffer.getInt()) / 1000.0;
                                sb.append(cnt + 1);
                                sb.append(" RAW Obs data ");
                                sb.append(cp_msec);
                            } else if (uiId == 4017) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("GPS");
                            } else if (uiId == 4026) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("GLONASS");
                            } else if (uiId == 4022) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("Galileo5");
                            } else if (uiId == 4023) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("Galileo");
                            } else if (uiId == 4047) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("Beidou");
                            } else if (uiId == 4066) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("QZSS");
                            } else if (uiId == 4020) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("SBAS");
                            } else if (uiId == 4068) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("QZSS5");
                            } else if (uiId == 4019) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("GPS5");
                            } else if (uiId == 4018) {
                                sb.append(cnt + 1);
                                sb.append(" RAW Sat navi ");
                                sb.append("GPS2");
                            } else {
                                // Unknown ids print the id and length, then zero the length, so
                                // the body is not skipped and scanning resumes right after the
                                // header.
                                sb.append(cnt + 1);
                                sb.append(" UNKNOWN id=");

                                sb.append(uiId);

                                sb.append(" len=");
                                sb.append(sPayloadLength);
                                sb.append("\n");
                                sPayloadLength = 0;
                            }


                            // The length is treated as counting the 2 sync bytes and the 12 header
                            // bytes as well, so length-14 bytes remain; for example 96 skips 82.
                            if (sPayloadLength > 0) {
                                sb.append(" len=");
                                sb.append(sPayloadLength);
                                sb.append("\n");
                                for (int i = 0; i < sPayloadLength - 14; i++) {
                                    if (fis.read() == -1) {
                                        break;
                                    }
                                }
                            }

                            cnt++;
                        }
                        // cnt rises by at most one per pass, so this equality test stops the
                        // listing after the 1200th summary and adds an ellipsis line.
                        if (cnt == 1200) {
                            sb.append("...\n");
                            break;
                        }
                    }
                    // Any exception skips this close and abandons the scan; the text gathered so
                    // far is still shown below.
                    fis.close();
                } catch (Exception e) {
                }

                TextView view = findViewById(R.id.txtData);
                view.setText(sb.toString());
                view.setTypeface(Typeface.MONOSPACE);
            }else{
                // The plain-text preview copies lines with '\n' endings and stops once 100 lines
                // are read, adding a "..." line at that point.
                File file = new File(filename);
                StringBuilder sb = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    int cnt = 0;
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                        cnt++;
                        if(cnt == 100){
                            sb.append("...\n");
                            break;
                        }
                    }
                    // An IOException skips this close and leaves the partial text, which is still
                    // shown.
                    br.close();
                } catch (IOException e) {
                }
                TextView view = findViewById(R.id.txtData);
                view.setText(sb.toString());
                view.setTypeface(Typeface.MONOSPACE);
            }
        }
    }
}
