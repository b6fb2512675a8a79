// Stand-in for the client SDK of the duel platform (Tencent MBox); the platform's server is not
// rebuilt.
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.UserInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MBoxClient {

    /**
     * leftSoft and rightSoft are the key codes of the soft keys; zone, app and token identify the
     * game on the platform.
     */
    public MBoxClient(MIDlet midlet, Display display, Displayable current, InfoListener listener, int width, int height,
            int leftSoft, int rightSoft, short zone, short app, String token) {
    }

    /** The logged-in user's data, null until it has been requested and received. */
    public UserInfo getUserInfo() {
        return null;
    }

    /** The last opponent list received, or null. */
    public PlayerInfo[] getPlayersInfo() {
        return null;
    }

    public boolean isLogin() {
        return false;
    }

    public void requestData(int dataId) {
    }

    public void requestPlayerInfo(int list, int count, int page) {
    }

    public void uploadUserData(int score, String opponentUid, int opponentScore, int result, String s1, String s2,
            String s3) {
    }

    /** Opens one of the platform's own pages. */
    public void startMBox(int a, int page) {
    }
}
