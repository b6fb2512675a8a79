// Stand-in for the client SDK of the duel platform; the platform's server is not rebuilt. It keeps
// a few opponents and the uploaded scores in memory and answers each request on a thread of its
// own, through InfoListener.notify, as the network client would.
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MBoxClient {

    /** Reply kinds: the user's data, the opponent list, an upload. */
    static final int USER_DATA = 7, PLAYER_LIST = 9, UPLOAD = 3;
    private static final String[] NAMES = {"小明", "阿花", "老王", "飞鸟", "石头", "青青"};
    private static final int[] SCORES = {60, 150, 240, 320, 480, 900};

    /** The platform's own records, kept for as long as the program runs. */
    private static int bestScore;
    private final InfoListener listener;
    private UserInfo user;
    private PlayerInfo[] players;

    /**
     * leftSoft and rightSoft are the key codes of the soft keys; zone, app and token identify the
     * game on the platform.
     */
    public MBoxClient(MIDlet midlet, Display display, Displayable current, InfoListener listener, int width, int height,
            int leftSoft, int rightSoft, short zone, short app, String token) {
        this.listener = listener;
    }

    /** The user's data, null until it has been requested and received. */
    public UserInfo getUserInfo() {
        return user;
    }

    /** The last opponent list received, or null. */
    public PlayerInfo[] getPlayersInfo() {
        return players;
    }

    /** The player is always signed in to the stand-in platform. */
    public boolean isLogin() {
        return true;
    }

    public void requestData(int dataId) {
        UserInfo info = new UserInfo();
        info.nickName = "勇者";
        info.score = bestScore;
        reply(USER_DATA, info, null);
    }

    /**
     * Lists 1 to 4: every opponent, those above the user's best score, those below it, the top
     * three; count at most, from page 1.
     */
    public void requestPlayerInfo(int list, int count, int page) {
        Vector chosen = new Vector();
        for (int i = NAMES.length - 1; i >= 0; i--) {
            boolean take = switch (list) {
                case 2 -> SCORES[i] > bestScore;
                case 3 -> SCORES[i] <= bestScore;
                case 4 -> i >= NAMES.length - 3;
                default -> true;
            };
            if (take && chosen.size() < count) {
                PlayerInfo info = new PlayerInfo();
                info.uid = "u" + i;
                info.nickName = NAMES[i];
                info.age = 18 + i * 3;
                info.sex = i % 3;
                info.score = SCORES[i];
                chosen.addElement(info);
            }
        }
        PlayerInfo[] found = new PlayerInfo[chosen.size()];
        chosen.copyInto(found);
        reply(PLAYER_LIST, null, found);
    }

    /**
     * The platform keeps the user's best score.
     */
    public void uploadUserData(int score, String opponentUid, int opponentScore, int result, String s1, String s2,
            String s3) {
        bestScore = Math.max(bestScore, score);
        reply(UPLOAD, null, null);
    }

    /** The platform's own pages are not part of the stand-in: nothing is shown. */
    public void startMBox(int a, int page) {
    }

    /**
     * Answers a little later on another thread; a user or list that came with the reply is in
     * place when notify runs.
     */
    private void reply(final int kind, final UserInfo info, final PlayerInfo[] list) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                if (info != null) {
                    user = info;
                }
                if (list != null) {
                    players = list;
                }
                listener.notify(kind, new ResponseInfo(0));
            }
        }.start();
    }
}
