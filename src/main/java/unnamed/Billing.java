package unnamed;

import pay.PaySdk;

/**
 * Paid items: the payment in progress and the bits of the items already bought, kept in a record
 * store with the number of payments made. The payment goes through the payment SDK (a stand-in, see
 * stubs/pay).
 */
public final class Billing {

    private static final String STORE = "rpg2_v2_billing";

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

    /**
     * Reads back the owned bits and the payment count.
     */
    public Billing() {
        byte[] data = GameUtil.readRecord(STORE);
        if (data != null) {
            count = data[0];
            System.arraycopy(data, 1, flags, 0, flags.length);
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Keeps the owned bits and the payment count when write is set.
     */
    public void save(boolean write) {
        if (!write) {
            return;
        }
        byte[] data = new byte[flags.length + 1];
        data[0] = (byte) count;
        System.arraycopy(flags, 0, data, 1, flags.length);
        GameUtil.writeRecord(STORE, data);
    }
}
