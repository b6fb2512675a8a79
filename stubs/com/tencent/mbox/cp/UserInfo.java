// Stand-in for the client SDK of the duel platform; the platform's server is not rebuilt.
package com.tencent.mbox.cp;

/** The logged-in user. */
public class UserInfo {

    public String nickName;
    public int score;
}
