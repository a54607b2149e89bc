/*
 * Receives DropdownAdapter's row taps: choose passes the saved account and password, and delete
 * passes the account and its row index.
 */
package garmevik.jedigames.platform;

/**
 * Choice and delete of a saved account in the login screen's dropdown.
 */
public interface DropdownListCallback {
    void chooseCallback(String acc, String pwd);

    void deleteCallback(String acc, int position);
}
