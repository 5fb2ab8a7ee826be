/**
 * Stand-in for the premium-message billing service's answer: how a price is to be paid.
 */
public class ChargeInfo {
    public String freeNumber;
    public String freeContent;
    public int price;
    public int count;
    public String number;
    public String content;
    public String note;
}
