/*
 * The game implements this to learn how a doPay call ended.
 */
package garmevik.jedigames.platform;

/**
 * Pay result to the game: 0 for success, 1 for failure or cancel.
 */
public interface GarmeVikPayCallback {
    void callback(int code, String msg);
}
