// Stand-in for the game's native (C++) side, which implements TwitterPostedCalled's two native
// methods: a Robolectric shadow that records which result the game was told.
package standin;

import jp.co.synotro.snsutil.twitter.TwitterPostedCalled;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TwitterPostedCalled.class)
public class ShadowTwitterPostedCalled {
    /** ゲームに伝えた結果（"success" か "failed"） */
    public static String told;

    @Implementation
    protected void twitterPostSuccess() {
        told = "success";
    }

    @Implementation
    protected void twitterPostFailed() {
        told = "failed";
    }
}
