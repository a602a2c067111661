/*
 * Relays a post result to native code: postSuccess and postFailed each call one native method,
 * which the loaded native library must provide.
 */
package jp.co.synotro.snsutil.twitter;

/**
 * Twitter投稿結果
*/

public class TwitterPostedCalled {
    /**
     * 投稿成功時の結果返回
     */
    public void postSuccess() {
        twitterPostSuccess();
    }

    /**
     * 投稿失敗時の結果返回
     */
    public void postFailed() {
        twitterPostFailed();
    }

    /**
     * 投稿成功を通知するnative関数
     */
    native void twitterPostSuccess();

    /**
     * 投稿失敗を通知するnative関数。
     */
    native void twitterPostFailed();
}
