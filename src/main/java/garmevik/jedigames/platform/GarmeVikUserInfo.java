/*
 * Copies the login answer's fields into private strings once, at construction, and exposes them
 * through getters; nothing in this class changes them later. Every field is read with optString,
 * so a missing key becomes an empty string, never null, and a numeric value such as a timestamp
 * arrives as its text.
 */
package garmevik.jedigames.platform;

import org.json.JSONObject;

/**
 * The logged-in user, from the "data" object of a login answer.
 */
public class GarmeVikUserInfo {
    private String userId;
    private String userToken;
    private String userAccount;
    private String userNickName;
    private String headurl;
    private String time;
    private String sign;
    private String floatUrl;
    private String email;
    private String showBindemail;

    /**
     * data must not be null; the keys come partly from GarmeVikConst and partly from literal
     * names.
     */
    public GarmeVikUserInfo(JSONObject data) {
        userId = data.optString(GarmeVikConst.LOGIN_USER_ID);
        userToken = data.optString(GarmeVikConst.TOKEN);
        userAccount = data.optString(GarmeVikConst.ACCOUNT);
        userNickName = data.optString("nickname");
        headurl = data.optString("headurl");
        time = data.optString(GarmeVikConst.TIMESTAMP);
        sign = data.optString(GarmeVikConst.SIGN);
        floatUrl = data.optString("float_url");
        email = data.optString(GarmeVikConst.EMAIL);
        showBindemail = data.optString("show_bindemail");
    }

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getHeadurl() {
        return headurl;
    }

    public String getTime() {
        return time;
    }

    public String getSign() {
        return sign;
    }

    /**
     * GarmeVikActivityWeb reads this as the page for the floating bar.
     */
    public String getFloatUrl() {
        return floatUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getShowBindemail() {
        return showBindemail;
    }
}
