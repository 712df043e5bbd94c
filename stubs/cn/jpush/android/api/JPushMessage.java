// Stand-in for JPush's JPushMessage (not served): the member the app reads.
package cn.jpush.android.api;

public class JPushMessage {
    private String mobileNumber;

    public String getMobileNumber() {
        return mobileNumber;
    }
}
