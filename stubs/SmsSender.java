/**
 * Stand-in for sending a premium message: it sends nothing and answers at once. It answers
 * "not sent" (2), unpaid; only a test may set answer to 0 (sent).
 */
public class SmsSender {
    public static int answer = 2;
    public String text;
    public String number;
    public int count;
    public boolean sending;
    public int result;

    public SmsSender(String text, String number, int count) {
        this.text = text;
        this.number = number;
        this.count = count;
    }

    public final void send() {
        sending = false;
        result = answer;
    }
}
