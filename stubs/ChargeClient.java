/**
 * Stand-in for the premium-message billing service, which these machines can't reach. It works
 * the charge out from its arguments: no free message, and messages of 2 yuan (or 1 for an odd
 * price) that together make the price asked.
 */
public class ChargeClient {
    public static final ChargeInfo request(String game, String channel, String code, String service,
            String price) {
        int total = Integer.parseInt(price);
        ChargeInfo info = new ChargeInfo();
        info.price = total % 2 == 0 ? 2 : 1;
        info.count = total / info.price;
        info.number = "10" + channel + game;
        info.content = game + channel + code + service;
        info.note = "\u8ba1\u8d39\u4ee3\u7801" + info.content;
        return info;
    }
}
