/*
 * Parses one comma-separated text sentence of counter groups into items, holding the items lock
 * throughout so readers that lock on items see whole updates. A second field equal to "1" clears
 * earlier groups. Each four-field group from index 2 becomes a Counters, and the group whose last
 * field carries "*" ends the parse.
 */
package app.gnss;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class SatListParser extends ObserverHolder {
    public final ArrayList items = new ArrayList();

    public final void parse(ByteBuffer buffer) {
        // Decodes the whole backing array with the default charset, ignoring position and limit.
        String[] fields = new String(buffer.array()).split(",");
        if (fields.length < 6) return;
        synchronized (items) {
            if (fields[1].equals("1")) items.clear();
            for (int index = 2; index + 3 < fields.length; index += 4) {
                Counters counters = new Counters();
                counters.received = Integer.parseInt(fields[index]);
                counters.dropped = Integer.parseInt(fields[index + 1]);
                // The third field is parsed and discarded, so a non-numeric value there still
                // throws NumberFormatException.
                Integer.parseInt(fields[index + 2]);
                // Only the text before "*" is parsed: "7*4F" gives errors 7, and the loop then
                // stops.
                int starIndex = fields[index + 3].indexOf("*");
                if (starIndex > 0) {
                    fields[index + 3] = fields[index + 3].substring(0, starIndex);
                }
                counters.errors = Integer.parseInt(fields[index + 3]);
                items.add(counters);
                if (starIndex > 0) break;
            }
        }
    }
}
