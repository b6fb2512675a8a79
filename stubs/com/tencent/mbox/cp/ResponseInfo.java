// Stand-in for the client SDK of the duel platform (Tencent MBox); the platform's server is not
// rebuilt.
package com.tencent.mbox.cp;

public class ResponseInfo {

    /** 0 success, -1 failure. */
    public int getCode() {
        return 0;
    }
}
