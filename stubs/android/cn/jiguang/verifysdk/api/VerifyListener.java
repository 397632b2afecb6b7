// Stand-in for the one-click phone sign-in SDK (not served by a registry here): loginAuth's result.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
