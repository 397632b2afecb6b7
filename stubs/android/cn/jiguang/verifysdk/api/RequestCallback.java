// Stand-in for the one-click phone sign-in SDK (not served by a registry here): init's callback.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T result);
}
