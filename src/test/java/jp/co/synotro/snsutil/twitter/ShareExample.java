/*
 * Runs TwitterActivity under Robolectric the way the game would. share() launches the activity
 * with the Intent extras, then pumps the main looper in 10 ms steps until the activity finishes.
 * The first time a login dialog shows, it fetches the sign-in URL's redirect and hands it to the
 * dialog's WebViewClient. dialogShown and ShadowTwitterPostedCalled.told are reset on each call,
 * so they describe only the latest share. main() posts two different messages, the second with an
 * image, and prints what each left behind.
 */
package jp.co.synotro.snsutil.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.synotro.ido.TwShareString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowTwitterPostedCalled;
import standin.TwitterStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part: starts TwitterActivity with the Intent the game sends, and does the browser's part
 * of the login dialog. Run: mvn -B -q test -Dtest=ShareExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
    /** ログインダイアログを開いたか */
    boolean dialogShown;

    /** ブラウザの役: ログイン画面のURLを開き、リダイレクト先を返す */
    String browse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    /** TwitterActivityを起動し、終了まで待つ */
    TwitterActivity share(String message, int image) throws Exception {
        dialogShown = false;
        ShadowTwitterPostedCalled.told = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class)
                .putExtra("consumer_key", "key").putExtra("secret_key", "secret")
                .putExtra("shareMessage", message).putExtra("shareImage", image);
        // setup() drives the activity through create, start and resume.
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
        // 1000 rounds of 10 ms cap the wait at about ten seconds; idling the looper lets
        // TwitterApp's runOnUiThread posts run.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog stays referenced after dismissal; isShowing and dialogShown keep
            // it from being handled twice.
            if (dialog != null && dialog.isShowing() && !dialogShown) {
                dialogShown = true;
                // setContentView places the WebView as the only child of the content frame.
                WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
                String location = browse(shadowOf(web).getLastLoadedUrl());
                if (location != null) {
                    // The WebViewClient is called directly because Robolectric's WebView never
                    // navigates.
                    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle runs work that was posted after finish().
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void main() throws Exception {
        TwitterStandIn twitter = new TwitterStandIn();
        Context context = RuntimeEnvironment.getApplication();
        String first = TwShareString.getTwShareString(context);
        String second = TwShareString.getTwShareString(context);
        while (second.equals(first)) {
            second = TwShareString.getTwShareString(context);
        }
        share(first, 0);
        print(twitter);
        share(second, android.R.drawable.ic_dialog_info);
        print(twitter);
        twitter.stop();
    }

    private void print(TwitterStandIn twitter) {
        System.out.println("login dialog: " + dialogShown + "\nToast: " + ShadowToast.getTextOfLatestToast()
                + "\ngame told: " + ShadowTwitterPostedCalled.told + "\nTwitter keeps: " + twitter.statuses
                + ", images of " + twitter.images.stream().map(b -> b.length + " bytes").toList() + "\n");
    }
}
