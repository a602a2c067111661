package jp.co.synotro.snsutil.twitter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.synotro.ido.TwShareString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowTwitterPostedCalled;
import standin.TwitterStandIn;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {
    private final ShareExample game = new ShareExample();
    private TwitterStandIn twitter;

    @After
    public void stopTwitter() {
        if (twitter != null) {
            twitter.stop();
        }
    }

    @Test
    public void shareTextIsARandomMessageWithTheHashtag() {
        Set<String> seen = new HashSet<>();
        // 100 draws check the format many times and make at least two distinct messages near
        // certain.
        for (int i = 0; i < 100; i++) {
            String text = TwShareString.getTwShareString(RuntimeEnvironment.getApplication());
            // Drops the hashtag suffix: if TW_SHARE_HT is 5 characters long, the last 5 are cut.
            String message = text.substring(0, text.length() - TwShareString.TW_SHARE_HT.length());
            assertTrue(text, Arrays.asList(TwShareString.TW_SHARE).contains(message)
                    && text.endsWith(TwShareString.TW_SHARE_HT));
            seen.add(message);
        }
        // More than one distinct message shows that the pick varies; this fails only if all 100
        // draws match.
        assertTrue(seen.size() > 1);
    }

    @Test
    public void signsInThenPostsText() throws Exception {
        twitter = new TwitterStandIn();
        // A fresh test has no saved token, so signing in must go through the dialog.
        TwitterActivity activity = game.share("text", 0);
        assertTrue(game.dialogShown);
        assertEquals(List.of("text"), twitter.statuses);
        assertEquals("Twitterに投稿しました。", ShadowToast.getTextOfLatestToast());
        assertEquals("success", ShadowTwitterPostedCalled.told);
        assertTrue(activity.isFinishing());
        // A new TwitterApp reads the same preferences, which proves the token was saved.
        assertTrue(new TwitterApp(activity, "key", "secret", activity).hasAccessToken());
    }

    @Test
    public void keptTokenPostsTextWithImageWithoutDialog() throws Exception {
        twitter = new TwitterStandIn();
        game.share("text", 0);
        game.share("image", android.R.drawable.ic_dialog_info);
        // share() resets dialogShown, so false refers to the second share, which reused the saved
        // token.
        assertFalse(game.dialogShown);
        assertEquals(List.of("text", "image"), twitter.statuses);
        // The first four bytes of any PNG file are 0x89 followed by PNG; index 0 holds this image
        // because the text-only post added none.
        assertEquals("\u0089PNG", new String(twitter.images.get(0), 0, 4, ISO_8859_1));
        assertEquals("success", ShadowTwitterPostedCalled.told);
    }

    @Test
    public void duplicateTextIsRefused() throws Exception {
        twitter = new TwitterStandIn();
        game.share("text", 0);
        game.share("text", 0);
        assertEquals("Twitter投稿が失敗しました、重複内容は投稿できません", ShadowToast.getTextOfLatestToast());
        assertEquals("failed", ShadowTwitterPostedCalled.told);
        assertEquals(List.of("text"), twitter.statuses);
    }

    @Test
    public void unreachableServiceFailsThePost() throws Exception {
        twitter = new TwitterStandIn();
        game.share("text", 0);
        // The token saved by the first share stays, so the next share skips the dialog and posts
        // to a closed port.
        twitter.stop();
        game.share("again", 0);
        assertFalse(game.dialogShown);
        assertEquals("Twitter投稿が失敗しました、ネットワーク状況を確認してください。", ShadowToast.getTextOfLatestToast());
        assertEquals("failed", ShadowTwitterPostedCalled.told);
    }

    @Test
    public void failedSignInFinishes() throws Exception {
        assertSignInFailed(game.share("text", 0));
        // The user refuses: the callback comes without a verifier.
        twitter = new TwitterStandIn();
        ShareExample refusing = new ShareExample() {
            @Override
            String browse(String url) throws IOException {
                return super.browse(url).replaceAll("&oauth_verifier=.*", "");
            }
        };
        assertSignInFailed(refusing.share("text", 0));
        assertTrue(refusing.dialogShown);
        assertEquals(List.of(), twitter.statuses);
        ShareExample goingBack = new ShareExample() {
            @Override
            String browse(String url) {
                // cancel() fires the dialog's cancel listener, and returning null makes share()
                // skip the WebViewClient.
                ShadowDialog.getLatestDialog().cancel();
                return null;
            }
        };
        assertTrue(goingBack.share("text", 0).isFinishing());
        assertEquals("failed", ShadowTwitterPostedCalled.told);
    }

    private void assertSignInFailed(TwitterActivity activity) {
        assertEquals("Twitterへの接続に失敗しました", ShadowToast.getTextOfLatestToast());
        assertEquals("failed", ShadowTwitterPostedCalled.told);
        assertTrue(activity.isFinishing());
    }
}
