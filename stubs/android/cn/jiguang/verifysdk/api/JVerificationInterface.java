// Stand-in for the one-click phone sign-in SDK (not served by a registry here). There is no
// carrier and no sign-in page: init succeeds (8000) unless a test sets initCode, and loginAuth
// always answers 6000 with a fresh login token, which the app then hands to its own server.
package cn.jiguang.verifysdk.api;

import android.content.Context;

import java.util.UUID;

public class JVerificationInterface {
    /** What init answers; only a test sets another code, to stand for a phone that can't sign in. */
    public static int initCode = 8000;

    public static void init(Context context, RequestCallback<String> callback) {
        callback.onResult(initCode, initCode == 8000 ? "init success" : "init failed");
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener, AuthPageEventListener eventListener) {
        listener.onResult(6000, UUID.randomUUID().toString(), "stand-in");
    }
}
