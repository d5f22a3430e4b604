/*
 * Abstract BaseStream that adds nothing, passing port, thread name and host straight through.
 */
package app.stream;

public abstract class AbstractThreadedStream extends BaseStream {
    public AbstractThreadedStream(int n, String s, String s2) {
        super(n, s, s2);
    }
}
