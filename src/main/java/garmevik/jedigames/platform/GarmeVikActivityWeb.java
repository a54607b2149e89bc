/*
 * Shows the float url of the user held by GarmeVikPlatform; a null result makes GarmeVikWebView
 * close at once.
 */
package garmevik.jedigames.platform;

/**
 * The floating bar's page: the logged-in user's float url, none after logout.
 */
public class GarmeVikActivityWeb extends GarmeVikWebView {

    @Override
    protected String getUrl() {
        GarmeVikUserInfo userInfo = GarmeVikPlatform.getInstance().mUserInfo;
        return userInfo == null ? null : userInfo.getFloatUrl();
    }
}
