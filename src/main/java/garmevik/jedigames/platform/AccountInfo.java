/*
 * Pairs an account name with its password; DropdownAdapter reads both fields when a row is tapped.
 */
package garmevik.jedigames.platform;

/**
 * A saved account of the login screen's dropdown.
 */
public class AccountInfo {
    public String account;
    public String pwd;

    public AccountInfo(String account, String pwd) {
        this.account = account;
        this.pwd = pwd;
    }
}
