package unnamed;

import pay.PaySdk;

/**
 * Paid items: the payment in progress and the bits of the items already bought. The payment
 * goes through the payment SDK (a stand-in, see stubs/pay).
 */
public class Billing {

    public static Billing instance;

    public PaySdk payment = new PaySdk();
    /** One owned bit per item id. */
    public byte[] flags = new byte[8];
    public int itemId;
    /** The billing code of the item being paid (JAD attribute SMS-Billing-Code<itemId>). */
    public String code;
    public String appId = "0";
    /** Payments made. */
    public int count;
    /** -1 for no limit; otherwise doBwPay is told whether count has reached it. */
    public int limit = -1;
    public boolean pending;
    public boolean started;
    /** The mute state before the payment muted the audio. */
    public boolean savedMuted;
    public long startTime;

    public void setCode(String code) {
        this.code = code;
    }

    public void save(boolean b) {
    }
}
