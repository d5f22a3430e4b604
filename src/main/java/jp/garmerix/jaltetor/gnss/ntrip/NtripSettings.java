/*
 * Holds one sourcetable record as strings and converts it both ways. toText writes the
 * semicolon-separated line with some fields normalised, and parse reads one back, undoing the nmea
 * and authentication mappings of toText. compr-encryp is always written as "none" and is never
 * read back.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

/**
 * One STR record of an NTRIP sourcetable (NTRIP 1.0 / 2.0, Table "STR"): the description of a
 * mountpoint that a server announces with its upload and that a caster lists for its clients.
 * Field order in the record: STR;mountpoint;identifier;format;format-details;carrier;nav-system;
 * network;country;latitude;longitude;nmea;solution;generator;compr-encryp;authentication;fee;
 * bitrate;misc.
 */
public final class NtripSettings {
    public String mountpoint = "";
    /** identifier: the city or place name of the station */
    public String city = "";
    /** format, e.g. "RTCM 3.3" */
    public String rtcmVersion = "";
    /** format-details: message types with their intervals, e.g. "1005(10),1077(1)" */
    public String messages = "";
    /** carrier: 0 none, 1 L1, 2 L1+L2 */
    public String ntripVersion = "";
    /** nav-system, e.g. "GPS+GLO+GAL" */
    public String gnssSystems = "";
    /** network */
    public String user = "";
    /** ISO 3166 alpha-3 country code */
    public String country = "";
    /**
     * Latitude and longitude are kept as the text of the record, unparsed.
     */
    public String latitude = "";
    public String longitude = "";
    /** nmea: "Y"/"1" when the caster needs GGA from the client */
    public String useGga = "N";
    /** solution: 0 single base, 1 network */
    public String password = "";
    /** generator: the software that makes the stream */
    public String clientName = "";
    /** compr-encryp */
    public String authentication = "none";
    /** fee: "Y" or "N" */
    public String useSsl = "N";
    /** bitrate */
    public String comment = "";
    /** misc */
    public String posInfo = "";

    /** The record as one sourcetable line without CRLF. */
    public final String toText() {
        // nmea is written as "1" for "Y" (any case) or "1", and as "0" otherwise.
        String nmea = ("Y".equalsIgnoreCase(useGga) || "1".equals(useGga)) ? "1" : "0";
        // An empty solution or bitrate is written as "0", and authentication "none" (any case) as
        // "N".
        String solution = password.isEmpty() ? "0" : password;
        String auth = authentication.equalsIgnoreCase("none") ? "N" : authentication;
        // The compr-encryp field is fixed at "none" here.
        return "STR;" + mountpoint + ";" + city + ";" + rtcmVersion + ";" + messages + ";" + ntripVersion
                + ";" + gnssSystems + ";" + user + ";" + country + ";" + latitude + ";" + longitude + ";" + nmea
                + ";" + solution + ";" + clientName + ";none;" + auth + ";" + useSsl + ";"
                + (comment.isEmpty() ? "0" : comment) + ";" + posInfo;
    }

    /** Parses one "STR;..." line; null for any other line. Missing trailing fields stay empty. */
    public static NtripSettings parse(String line) {
        // The prefix test runs on the untrimmed line, so the line must start with "STR;" exactly;
        // trim then drops a trailing CR or spaces.
        if (line == null || !line.startsWith("STR;")) {
            return null;
        }
        // The limit -1 keeps empty fields, so "STR;M;;" still gives indexes 1 to 3.
        String[] f = line.trim().split(";", -1);
        NtripSettings s = new NtripSettings();
        s.mountpoint = field(f, 1);
        s.city = field(f, 2);
        s.rtcmVersion = field(f, 3);
        s.messages = field(f, 4);
        s.ntripVersion = field(f, 5);
        s.gnssSystems = field(f, 6);
        s.user = field(f, 7);
        s.country = field(f, 8);
        s.latitude = field(f, 9);
        s.longitude = field(f, 10);
        // Only "1" maps to "Y"; a "Y" in the record itself gives "N".
        s.useGga = field(f, 11).equals("1") ? "Y" : "N";
        s.password = field(f, 12);
        s.clientName = field(f, 13);
        // Index 14, compr-encryp, is skipped. An "N" here becomes "none", the inverse of toText.
        s.authentication = field(f, 15).equals("N") ? "none" : field(f, 15);
        s.useSsl = field(f, 16);
        s.comment = field(f, 17);
        // misc may itself hold semicolons: everything after the bitrate belongs to it
        StringBuilder misc = new StringBuilder();
        // Example: fields 18 and 19 holding "a" and "b" rejoin as "a;b"; with fewer than 19
        // fields, misc stays empty.
        for (int i = 18; i < f.length; i++) {
            if (i > 18) misc.append(';');
            misc.append(f[i]);
        }
        s.posInfo = misc.toString();
        return s;
    }

    private static String field(String[] f, int i) {
        // Indexes past the end give "", so short records parse without error.
        return i < f.length ? f[i] : "";
    }
}
