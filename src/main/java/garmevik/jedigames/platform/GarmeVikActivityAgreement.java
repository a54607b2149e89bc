/*
 * Opens the agreement page by appending GarmeVikSDKBean.language to the agreement URL, so language
 * should be set before this screen starts.
 */
package garmevik.jedigames.platform;

/**
 * The user agreement in the SDK's language.
 */
public class GarmeVikActivityAgreement extends GarmeVikWebView {

    @Override
    protected String getUrl() {
        return GarmeVikPlatformConst.URL_AGREEMENT + GarmeVikSDKBean.language;
    }
}
