/*
 * onSuccess may throw JSONException; doPost only prints it and never calls onError afterward.
 */
package garmevik.jedigames.platform;

import org.json.JSONException;

/**
 * Result of GarmeVikHttpRequest.doPost, called on the request's worker thread.
 */
public interface GarmeVikRequestCallback {
    void onSuccess(String response) throws JSONException;

    void onError(String error);
}
