// Stand-in for the payment SDK the game was built against: it draws a plain prompt and always
// answers that the payment was not made. There is no payment service behind it.
package pay;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PaySdk {

    private boolean open;
    private boolean answered;
    private String code;

    /**
     * Opens the prompt for paying itemId of application appId with billing code code. confirm and
     * overLimit are the payment service's options; nothing here acts on them.
     */
    public void doBwPay(int appId, int itemId, String code, boolean confirm, boolean overLimit) {
        this.code = code;
        open = true;
        answered = false;
    }

    /**
     * Any key answers the prompt.
     */
    public void keyPressed(int gameAction) {
        if (open) {
            answered = true;
        }
    }

    /**
     * {"3"} (not paid) once the prompt has been answered, null while it is open.
     */
    public String[] update() {
        if (open && answered) {
            open = false;
            return new String[] {"3"};
        }
        return null;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x202020);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        int anchor = Graphics.TOP | Graphics.HCENTER;
        g.drawString("支付", 120, 110, anchor);
        g.drawString(code == null ? "-" : code, 120, 140, anchor);
        g.drawString("按任意键继续", 120, 180, anchor);
    }
}
