/*
 * Shows a full-screen progress view and reads the consumer keys, share text and image resource id
 * from the Intent. If TwitterApp already holds an access token it posts at once; otherwise it
 * starts authorization and posts from the login listener's onComplete. The post runs on a new
 * thread, which sends a result code to mHandler. The handler shows a Toast and reports success or
 * failure to native code through TwitterPostedCalled. Login errors and the back button report
 * failure and close the activity without posting.
 */
package jp.co.synotro.snsutil.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import twitter4j.TwitterException;

/**
 * Twitterポスト用アクティビティクラス
 *
 */
public class TwitterActivity extends Activity {
    /** Twitterインスタンス */
    private TwitterApp mTwitter;
    /** デバッグタグ */
    private String twitterTag = "TestPost";
    /** シェアする文字列 */
    private String shareMessage = null;
    /** シェアする画像 */
    private int shareImage = 0;
    /** 処理中表示用のテキストフィールド */
    private TextView statusText;
    /** Twitterログインダイアログのリスナー */
    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

        // Reached only when onCreate found no token and called authorize(); it continues into the
        // same post path that onCreate uses directly.
        @Override
        public void onComplete(String value) {
            // Twitterへの投稿
            sendToTwitter();
        }

        @Override
        public void onError(String value) {
            // A login failure is reported to the native side as a failed post, and the activity
            // closes without attempting to post.
            Toast.makeText(TwitterActivity.this, "Twitterへの接続に失敗しました",
                    Toast.LENGTH_LONG).show();
            TwitterPostedCalled called = new TwitterPostedCalled();
            called.postFailed();
            finish();
        }

		// Backing out of the login dialog also counts as a failed post, so the native side still
		// receives exactly one result.
		@Override
		public void onBackButton() {
			TwitterPostedCalled called = new TwitterPostedCalled();
			called.postFailed();
			finish();
		}
    };

    /** メッセージハンドラ */
    private Handler mHandler = new Handler() {

        // This handler is created with the activity on the main thread, so Toasts and native
        // callbacks run there. Any other value is ignored.
        @Override
        public void handleMessage(Message msg) {
            // Class TwitterPostedCalledのインスタンスを生成
            TwitterPostedCalled called = new TwitterPostedCalled();
            // msg.what holds one of the three codes sent from the worker thread in postToTwitter.
            switch (msg.what) {
            case TWITTER_ON_COMPLETE:
                Toast.makeText(TwitterActivity.this, "Twitterに投稿しました。", Toast.LENGTH_LONG).show();
                // TwitterPostedCalled.postSuccess()関数呼び出し、ポスト成功を通知
                called.postSuccess();
                break;
            // This code is sent for any TwitterException with status 403, not only for a duplicate
            // tweet.
            case TWITTER_RECEIVED_SAME_TWEET:
                Toast.makeText(TwitterActivity.this, "Twitter投稿が失敗しました、重複内容は投稿できません",
                        Toast.LENGTH_LONG).show();
                // TwitterPostedCalled.postFailed()関数呼び出し、ポスト失敗を通知
                called.postFailed();
                break;
            case TWITTER_RECEIVED_FAILED:
                Toast.makeText(TwitterActivity.this, "Twitter投稿が失敗しました、ネットワーク状況を確認してください。",
                        Toast.LENGTH_LONG).show();
                // TwitterPostedCalled.postFailed()関数呼び出し、ポスト失敗を通知
                called.postFailed();
                break;
            default:
                break;
            }
        }
    };

    /** Twitterポスト成功フラグ */
    private static final int TWITTER_ON_COMPLETE = 1;
    /** Twitter重複内容フラグ */
    private static final int TWITTER_RECEIVED_SAME_TWEET = 2;
    /** Twitterポスト失敗フラグ */
    private static final int TWITTER_RECEIVED_FAILED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The opaque colour (alpha ff) fills the window behind the status text and the spinner.
        ColorDrawable cd = new ColorDrawable(0xff55acee);
        getWindow().setBackgroundDrawable(cd);

        ViewGroup.LayoutParams layout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        // Root Layout作成
        RelativeLayout rootlayout = new RelativeLayout(this);
        rootlayout.setLayoutParams(layout_params);

        ViewGroup.LayoutParams text_layout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        statusText = new TextView(this);
        statusText.setLayoutParams(text_layout_params);
        statusText.setTextSize(22.0f);
        // The newlines push the label below the spinner, because both the text view and the
        // spinner container are centred in the same full-screen RelativeLayout.
        statusText.setText("Twitter \n\n\n\n\n\n接続中...");
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(0xffffffff);
        rootlayout.addView(statusText);

        // Sub Layout作成
        RelativeLayout.LayoutParams sub_layout_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the spinner container over the middle of the full-screen status text.
        sub_layout_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout sublayout = new LinearLayout(this);
        sublayout.setLayoutParams(sub_layout_params);
        sublayout.setGravity(Gravity.CENTER);

        // プログレスバー作成
        ViewGroup.LayoutParams logo_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ProgressBar progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(logo_params);

        sublayout.addView(progressBar);
        rootlayout.addView(sublayout);

        setContentView(rootlayout);

        // Intentからキーとシェア内容を取得
        String consumer_Key = getIntent().getExtras().getString("consumer_key");
        String secret_Key = getIntent().getExtras().getString("secret_key");
        // getExtras() must not be null, so the caller has to start this activity with extras. A
        // missing "shareImage" reads as 0, which means a text-only post.
        Bundle extras = getIntent().getExtras();
        shareMessage = extras.getString("shareMessage");
        shareImage = extras.getInt("shareImage");

        // Twitter認証を実行、ログイン済みの場合は次の処理へ
        mTwitter = new TwitterApp(this, consumer_Key, secret_Key, this);
        // The listener must be set before authorize() is called, so that the login result reaches
        // mTwLoginDialogListener.
        mTwitter.setListener(mTwLoginDialogListener);
        // With a stored token the post starts right away. Otherwise authorize() runs, and posting
        // waits for onComplete or ends in onError or onBackButton.
        if (mTwitter.hasAccessToken()) {
            sendToTwitter();
        } else {
            mTwitter.authorize();
            Log.i(twitterTag, twitterTag + " authorize ");
        }
    }

    /** Twitterポスト処理開始 */
    private void sendToTwitter() {
        // Reads the fields filled in onCreate, so it must not run before onCreate has read the
        // extras.
        postToTwitter(shareMessage, shareImage);
        Log.i(twitterTag, twitterTag + " postToTwitter ");
    }

    /**
     * Twitterに文字列と画像をポスト
     * 
     * @param review 投稿する文字列
     * @param resId 投稿する画像のリソースID（0の場合は文字列のみ）
     */
    private void postToTwitter(final String review, final int resId) {
        // The label changes on the calling thread before the worker starts. The worker never
        // touches the view, because its results go through mHandler.
        statusText.setText("Twitter \n\n\n\n\n\n投稿中...");
        // The upload runs off the main thread. Each outcome is turned into a message code so that
        // the Toasts and native callbacks run on the handler's thread.
        Thread thread = new Thread() {
            public void run() {
                try {
                    // A resId of 0 posts text only. This matches the 0 that getInt returns when
                    // the extra is absent.
                    if (resId == 0) {
                        // 文字列のみポスト
                        mTwitter.updateStatus(review);
                    } else {
                        // 画像もポスト
                        // リソース画像をPNGに変換してInputStreamを取得する
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                getResources(), resId);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The whole bitmap is encoded as PNG into memory, then wrapped as an
                        // InputStream for updateStatus. PNG is lossless, so the quality value 100
                        // has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        InputStream in = new ByteArrayInputStream(
                                bos.toByteArray());

                        mTwitter.updateStatus(review, in);
                    }
                    // 投稿成功メッセージ送信
                    Message mes = new Message();
                    mes.what = TWITTER_ON_COMPLETE;
                    mHandler.sendMessage(mes);
                } catch (TwitterException e) {
                    // Status 403 maps to the duplicate-content message, and every other status
                    // code maps to the network failure message.
                    if (e.getStatusCode() == 403) {
                        // 重複内容のため、投稿失敗メッセージ送信
                        Message mes = new Message();
                        mes.what = TWITTER_RECEIVED_SAME_TWEET;
                        mHandler.sendMessage(mes);
                    } else {
                        // その他の理由のため、投稿失敗メッセージ送信
                        Message mes = new Message();
                        mes.what = TWITTER_RECEIVED_FAILED;
                        mHandler.sendMessage(mes);
                    }
                }
                // 処理終了
                finish();
            }
        };
        // start() returns at once, and the thread calls finish() after queueing its result
        // message.
        thread.start();
    }
}
