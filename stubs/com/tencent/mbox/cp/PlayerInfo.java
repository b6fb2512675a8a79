// Stand-in for the client SDK of the duel platform; the platform's server is not rebuilt.
package com.tencent.mbox.cp;

/** An opponent in the platform's lists. */
public class PlayerInfo {

    public String uid;
    public String nickName;
    public int age;
    /** 0 unknown, 1 female, 2 male. */
    public int sex;
    public int score;
}
