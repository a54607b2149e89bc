/*
 * Plain public fields that the game fills; cpVip is an int, while the level is a string.
 */
package garmevik.jedigames.platform;

/**
 * The role that submitRoleInfo reports.
 */
public class GarmeVikRoleInfo {
    public String cpServerId;
    public String cpUid;
    public String cpUserLevel;
    public int cpVip;
    public String cpUserName;
}
