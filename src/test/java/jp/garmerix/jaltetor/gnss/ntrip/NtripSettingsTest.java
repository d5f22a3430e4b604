/*
 * Checks that NtripSettings writes its fields as one semicolon-separated STR sourcetable record,
 * that parse reads such a record back, and that parse gives null for any other record type.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NtripSettingsTest {

    /** The station record a base announces: 19 STR fields that a sourcetable reader gets back. */
    @Test
    public void recordHasTheSourcetableFieldsAndReadsBack() {
        NtripSettings s = new NtripSettings();
        s.mountpoint = "BASE1";
        s.city = "Tokyo";
        s.rtcmVersion = "RTCM 3.3";
        s.messages = "1005(1),1077(1),1230(1)";
        s.ntripVersion = "2";
        s.gnssSystems = "GPS+GLO";
        s.country = "JPN";
        s.latitude = "35.68";
        s.longitude = "139.77";
        s.clientName = "sNTRIP";
        s.posInfo = "posInfo:Jgd2011_R";

        // Fields the test leaves unset still appear in the record, with the values the expected
        // string fixes: an empty seventh field after the systems, then 0, 0, none, N, N and 0.
        String line = s.toText();
        assertEquals("STR;BASE1;Tokyo;RTCM 3.3;1005(1),1077(1),1230(1);2;GPS+GLO;;JPN;35.68;139.77;0;0;sNTRIP;none;N;N;0;posInfo:Jgd2011_R", line);
        // The limit of -1 makes split keep empty fields. Without it, empty fields at the end of
        // the line would be dropped and the count would hide a missing separator.
        assertEquals(19, line.split(";", -1).length);

        NtripSettings back = NtripSettings.parse(line);
        assertEquals("BASE1", back.mountpoint);
        assertEquals("1005(1),1077(1),1230(1)", back.messages);
        assertEquals("139.77", back.longitude);
        assertEquals("none", back.authentication);
        assertEquals("posInfo:Jgd2011_R", back.posInfo);
    }

    /** Caster and network records, and a misc field holding ';', are no station or keep whole. */
    @Test
    public void onlyStrLinesAreStationsAndMiscKeepsItsSemicolons() {
        assertNull(NtripSettings.parse("CAS;caster.example;2101;Caster;Op;0;JPN;35.0;139.0;0.0.0.0;0;http://x"));
        assertNull(NtripSettings.parse("ENDSOURCETABLE"));
        // The record has 20 fields. The last two, a and b, are both misc, so parse must join
        // everything from the 19th field on, with its semicolon, into posInfo.
        NtripSettings s = NtripSettings.parse("STR;M;C;RTCM 3.2;1004;2;GPS;NET;JPN;35.00;139.00;1;0;gen;none;B;N;9600;a;b");
        assertEquals("a;b", s.posInfo);
        // The nmea field holds 1 here and is expected back as useGga "Y".
        assertEquals("Y", s.useGga);
        assertEquals("B", s.authentication);
    }
}
