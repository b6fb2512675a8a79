// Stand-in for the client SDK of the duel platform; the platform's server is not rebuilt.
package com.tencent.mbox.cp;

public interface InfoListener {

    /** A reply of kind type arrived from the platform. */
    void notify(int type, ResponseInfo info);
}
