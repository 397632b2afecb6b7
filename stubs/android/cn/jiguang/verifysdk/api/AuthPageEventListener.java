// Stand-in for the one-click phone sign-in SDK (not served by a registry here): sign-in page events.
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
    void onEvent(int cmd, String msg);
}
