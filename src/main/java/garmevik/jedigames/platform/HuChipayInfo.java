/*
 * Plain public fields that the game fills before paying; amount is a float, while every id and the
 * role level are strings.
 */
package garmevik.jedigames.platform;

/**
 * The game's order for doPay.
 */
public class HuChipayInfo {
    public String user_id;
    public String goods_id;
    public String goods_name;
    public float amount;
    public String game_trade_no;
    public String server_id;
    public String server_name;
    public String role_id;
    public String role_name;
    public String role_level;
}
