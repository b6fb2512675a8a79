// Stand-in for the payment SDK the game was built against; it never reports a payment as paid.
package pay;

import javax.microedition.lcdui.Graphics;

public class PaySdk {

    /** Starts a payment of itemId for application appId with billing code code. */
    public void doBwPay(int appId, int itemId, String code, boolean b1, boolean b2) {
    }

    /** A key of the payment screen, as a Canvas game action. */
    public void keyPressed(int gameAction) {
    }

    /**
     * The payment's result: {"2"} paid, {"3"} failed, null while it is open.
     */
    public String[] update() {
        return null;
    }

    public void paint(Graphics g) {
    }
}
