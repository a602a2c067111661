/*
 * Signs a user in to Twitter through OAuth with twitter4j and posts text, or text with an image.
 * The constructor restores any access token saved in the "twitter" preferences. Without one,
 * authorize() fetches a request token on a background thread and shows a WebView dialog on the UI
 * thread. The dialog catches the redirect to CALLBACK_URL, and the verifier is exchanged on
 * another thread for an access token, which is saved. mRequestToken carries state between the two
 * steps, so getAccessToken only works after authorize. Every path calls mListener with no null
 * check, so setListener must come before authorize.
 */
package jp.co.synotro.snsutil.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter認証と投稿を行うクラス
 *
 */
public class TwitterApp {
    /** 認証後に戻るコールバックURL */
    private static final String CALLBACK_URL = "twitterapp://connect";
    /** アクセストークンの保存キー */
    private static final String TOKEN = "access_token";
    /** アクセストークンシークレットの保存キー */
    private static final String TOKEN_SECRET = "access_token_secret";
    /** Twitterインスタンス */
    private final Twitter mTwitter;
    /** アクセストークンの保存先 */
    private final SharedPreferences mPrefs;
    /** ログインダイアログを表示するアクティビティ */
    private final Activity mActivity;
    /** ログイン結果のリスナー */
    private TwDialogListener mListener;
    /** 認証中のリクエストトークン */
    private RequestToken mRequestToken;

    /** Twitterログインダイアログのリスナー */
    public interface TwDialogListener {
        /**
         * Receives the signed-in account's screen name, on the UI thread.
         */
        void onComplete(String value);

        /**
         * Receives the exception message, or the fixed refusal text when the callback has no
         * verifier.
         */
        void onError(String value);

        /**
         * Called when the login dialog is canceled, such as by the back key; dismiss() after a
         * callback does not trigger it.
         */
        void onBackButton();
    }

    /**
     * The context is used only to open the preferences; the activity hosts the dialog and runs
     * every listener call through runOnUiThread.
     */
    public TwitterApp(Context context, String consumerKey, String secretKey, Activity activity) {
        mActivity = activity;
        mPrefs = context.getSharedPreferences("twitter", Context.MODE_PRIVATE);
        // The endpoints come from twitter4j's own settings.
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(consumerKey, secretKey);
        // With a restored token, updateStatus works without authorize().
        if (hasAccessToken()) {
            mTwitter.setOAuthAccessToken(new AccessToken(mPrefs.getString(TOKEN, null),
                    mPrefs.getString(TOKEN_SECRET, null)));
        }
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    /** 保存済みのアクセストークンがあるか */
    public boolean hasAccessToken() {
        // Only the token key is checked; getAccessToken writes it in the same commit as the
        // secret.
        return mPrefs.getString(TOKEN, null) != null;
    }

    /** リクエストトークンを取得し、ログインダイアログを表示 */
    public void authorize() {
        // Network calls must stay off the Android main thread, so the request-token fetch runs
        // here.
        new Thread() {
            public void run() {
                try {
                    // The callback URL sent here is the prefix that shouldOverrideUrlLoading later
                    // waits for.
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    // Dialogs and WebViews must be created on the UI thread.
                    mActivity.runOnUiThread(() -> showLoginDialog(mRequestToken.getAuthorizationURL()));
                } catch (TwitterException e) {
                    onError(e.getMessage());
                }
            }
        }.start();
    }

    /** 文字列をポスト */
    public void updateStatus(String status) throws TwitterException {
        // This is a blocking network call that uses whatever access token mTwitter holds, so
        // callers must not be on the UI thread.
        mTwitter.updateStatus(status);
    }

    /** 文字列と画像をポスト */
    public void updateStatus(String status, InputStream image) throws TwitterException {
        StatusUpdate update = new StatusUpdate(status);
        // The part is always named image.png, whatever the stream holds.
        update.media("image.png", image);
        mTwitter.updateStatus(update);
    }

    /** ログインダイアログ表示 */
    private void showLoginDialog(String url) {
        final Dialog dialog = new Dialog(mActivity);
        WebView webView = new WebView(mActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Sign-in pages and any other URL load normally in the WebView.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                dialog.dismiss();
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (verifier == null) {
                    // No verifier: the user refused the sign-in.
                    onError("Twitter認証が拒否されました");
                } else {
                    getAccessToken(verifier);
                }
                // Returning true stops the WebView from trying to load the custom-scheme URL.
                return true;
            }
        });
        // The back key cancels the dialog.
        dialog.setOnCancelListener(d -> mListener.onBackButton());
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
        webView.loadUrl(url);
    }

    /** アクセストークンを取得して保存 */
    private void getAccessToken(final String verifier) {
        new Thread() {
            public void run() {
                try {
                    // Exchanging with a wrong or reused verifier throws TwitterException, which is
                    // reported through onError.
                    final AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                    // The token is saved before onComplete, so a TwitterApp built from the
                    // listener already sees hasAccessToken() as true.
                    mPrefs.edit().putString(TOKEN, token.getToken())
                            .putString(TOKEN_SECRET, token.getTokenSecret()).commit();
                    mActivity.runOnUiThread(() -> mListener.onComplete(token.getScreenName()));
                } catch (TwitterException e) {
                    onError(e.getMessage());
                }
            }
        }.start();
    }

    /** エラーをメインスレッドでリスナーに通知 */
    private void onError(final String message) {
        // Errors can come from either worker thread, so they are posted to the UI thread.
        mActivity.runOnUiThread(() -> mListener.onError(message));
    }
}
