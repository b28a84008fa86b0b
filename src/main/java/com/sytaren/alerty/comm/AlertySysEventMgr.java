/*
 * Singleton subclass of SysEventMgr that defines the app's event codes; the private constructor
 * leaves getInstance, which creates the instance on first call, as the only way to obtain it.
 */
package com.sytaren.alerty.comm;

import com.peldevo.library.syseventmsg.SysEventMgr;

public class AlertySysEventMgr extends SysEventMgr {
    private static AlertySysEventMgr instance;

    public final static int CREDITS_REFRESHED = 1;
    public final static int FRIEND_REQ_ACCEPTED = 2;
    public final static int FOLLOW_ME_START = 3;
    public final static int FOLLOW_ME_RECEIVED = 5;

    private AlertySysEventMgr() {

    }

    public static AlertySysEventMgr getInstance() {
        if (instance == null)
            instance = new AlertySysEventMgr();
        return instance;
    }
}
