/*
 * Carries a request code fixed at creation and a name that can still be set after creation.
 */
package savefile;

/**
 * A request to save the settings to a file, handed to the name dialog's OK button: the request
 * code and the name given so far (null: take the typed one).
 */
public final class SaveFileRequest {
    public final int code;
    public String name;

    public SaveFileRequest(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
