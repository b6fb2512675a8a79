// Stand-in for the client SDK of the duel platform; the platform's server is not rebuilt.
package com.tencent.mbox.cp;

public class ResponseInfo {

    private final int code;

    public ResponseInfo(int code) {
        this.code = code;
    }

    /** 0 success, -1 failure. */
    public int getCode() {
        return code;
    }
}
