package garmevik.jedigames.platform;

/**
 * The floating bar's page: the logged-in user's float url.
 */
public class GarmeVikActivityWeb extends GarmeVikWebView {

    @Override
    protected String getUrl() {
        return GarmeVikPlatform.getInstance().mUserInfo.getFloatUrl();
    }
}
