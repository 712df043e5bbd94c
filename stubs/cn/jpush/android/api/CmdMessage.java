// Stand-in for JPush's CmdMessage (not served): the fields the app reads.
package cn.jpush.android.api;

public class CmdMessage {
    public int errorCode;
    public String msg;
}
