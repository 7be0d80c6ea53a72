/*
 * Shows a splash screen that can display an advertisement image before it opens MainActivity. With
 * no network it goes straight on. Otherwise it arms a 5-second fallback and starts a worker thread
 * that downloads and parses an XML description, saving tune-file URLs and values to shared
 * preferences and building a WelcomeData for the ad. When the thread ends, loadFinishRunnable runs
 * on the UI thread, cancels the fallback, and then either loads the ad image with a countdown and
 * a skip button or moves on. Every path to the main page does the same three things: start
 * MainActivity, cancel any countdown, finish.
 */
package zalronia.venom;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import zalronia.venom.entity.WelcomeData;
import zalronia.venom.utils.NetworkUtil;
import zalronia.venom.utils.NormalLoadPicture;
import zalronia.venom.utils.SharePreferenceUtil;

public class WelcomeActivity extends BaseActivity {
    private ImageView welcomeImage;

    private TextView adTimeOutText;
    private TextView adSkipBtn;

    /**
     * Written by the worker thread and read on the UI thread after runOnUiThread. It stays null if
     * the download fails or no Release element appears.
     */
    private WelcomeData welcomeData;

    /**
     * Non-null only while an ad countdown is running.
     */
    private MyCount myCount;

    private Handler handler;

    private String TAG=WelcomeActivity.class.getSimpleName();

    private final String adUrl="http://venom.example/mohawk/advertise.xml";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        welcomeImage = (ImageView) findViewById(R.id.welcomeImage);
        adTimeOutText = (TextView) findViewById(R.id.adTimeOutText);
        adSkipBtn = (TextView) findViewById(R.id.adSkipBtn);
        adTimeOutText.setVisibility(View.GONE);
        adSkipBtn.setVisibility(View.GONE);
        // handler is assigned a few lines below, and a click can only arrive after onCreate
        // returns, so it is set by then.
        adSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.post(toMainPageRunnable);
            }
        });

        // Created on the main thread, so every runnable posted to it runs on the UI thread.
        handler = new Handler();

        //Network is not available. To main page.
        if (!NetworkUtil.isNetworkConnected(this)) {
            // Posting defers the switch until onCreate has returned.
            handler.post(toMainPageRunnable);
            return;
        }

        //Max waiting time is 5000ms. And then jump to mainPage.
        handler.postDelayed(autoToMainPageRunnable, 5000);

        // The download runs off the main thread because Android forbids network access on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(adUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The 7000 ms connect timeout is longer than the 5000 ms fallback, so a slow
                    // connect ends after the fallback has already opened the main page.
                    conn.setConnectTimeout(7000);
                    conn.connect();
                    InputStream targetStream = conn.getInputStream();
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // A null encoding lets the parser detect the encoding from the stream.
                    parser.setInput(targetStream, null);
                    int state = parser.getEventType();
                    StringBuilder eleBuilder = null;
                    while (state != XmlPullParser.END_DOCUMENT) {
                        String tag = parser.getName();
                        switch (state) {
                            case XmlPullParser.START_TAG:
                                // Reset on every start tag, so at an end tag it holds only the
                                // text read since the most recent start tag.
                                eleBuilder = new StringBuilder();
                                if (tag.equalsIgnoreCase("Release")) {
                                    welcomeData = new WelcomeData();
                                    // Release attributes are read by position, not by name: 0
                                    // name, 1 version, 2 open flag ("yes" in any case), 3 timeout
                                    // in seconds. A non-numeric timeout throws, which abandons the
                                    // whole parse.
                                    welcomeData.name = parser.getAttributeValue(0);
                                    welcomeData.version = parser.getAttributeValue(1);
                                    welcomeData.isOpen = "yes".equalsIgnoreCase(parser.getAttributeValue(2));
                                    welcomeData.timeout = Integer.valueOf(parser.getAttributeValue(3));
                                } else if (tag.equalsIgnoreCase("TuneFilesEN")) {
                                    SharePreferenceUtil.put("TuneFilesEN_Url", parser.getAttributeValue(0));
                                } else if (tag.equalsIgnoreCase("TuneFilesCN")) {
                                    SharePreferenceUtil.put("TuneFilesCN_Url", parser.getAttributeValue(0));
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Each text piece is trimmed, and the pieces are joined with
                                // nothing between them.
                                eleBuilder.append(parser.getText().trim());
                                break;
                            case XmlPullParser.END_TAG:
                                // This end-tag match is case-sensitive, unlike the start-tag
                                // checks, so the url is set only for an element named exactly
                                // Release.
                                if (tag.equals("Release")) {
                                    if (welcomeData != null) {
                                        // The Release element's text becomes the ad image URL.
                                        welcomeData.url = eleBuilder.toString();
                                    }
                                } else if (tag.equalsIgnoreCase("TuneFilesEN")) {
                                    SharePreferenceUtil.put("TuneFilesEN_Values", eleBuilder.toString());
                                } else if (tag.equalsIgnoreCase("TuneFilesCN")) {
                                    SharePreferenceUtil.put("TuneFilesCN_Values", eleBuilder.toString());
                                }
                                break;
                        }
                        state = parser.next();
                    }
                    targetStream.close();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on success and on failure alike, so the UI always leaves the splash
                // screen by one path or another.
                WelcomeActivity.this.runOnUiThread(loadFinishRunnable);
            }
        }).start();
    }

    /**
     * Loading finish, ad loading or to mainPage.
     */
    Runnable loadFinishRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing the fallback first stops it from firing while the ad is on screen.
            handler.removeCallbacks(autoToMainPageRunnable);
            //Already gone to mainPage by the max waiting time.
            if (isFinishing()) {
                return;
            }
            try {
                if (welcomeData != null && welcomeData.isOpen) {
                    new NormalLoadPicture().getPicture(welcomeData.url, welcomeImage, new NormalLoadPicture.LoadPictureListener() {
                        @Override
                        public void startLoad() {
                            adTimeOutText.setVisibility(View.VISIBLE);
                            adSkipBtn.setVisibility(View.VISIBLE);
                            adTimeOutText.setText(String.valueOf(welcomeData.timeout));
                            // A timeout of 3 shows "3" and starts a 3000 ms countdown.
                            startMyCount(welcomeData.timeout * 1000);
                        }

                        @Override
                        public void loadError() {
                            handler.post(toMainPageRunnable);
                        }
                    });
                } else {
                    handler.post(toMainPageRunnable);
                }
            } catch (Exception e) {
                // Any failure while starting the image load, such as a null URL, falls back to the
                // main page.
                handler.post(toMainPageRunnable);
            }
        }
    };


    private void startMyCount(long millisInFuture) {
        // With a timeout of 3 the timer runs 3120 ms. Each tick divides the remaining time by
        // 1000, so the slight excess keeps the display at 3, 2 and 1 before onFinish writes 0.
        myCount = new MyCount(millisInFuture + 120, 1000);
        myCount.start();
    }

    /**
     * Release count down
     */
    private void releaseMyCount() {
        if (myCount != null) {
            myCount.cancel();
            myCount = null;
        }
    }

    Runnable toMainPageRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            // Cancelling the countdown stops its onFinish from posting another jump after this
            // activity has finished.
            releaseMyCount();
            finish();
        }
    };

    /**
     * This has the same body as toMainPageRunnable but is a separate object, so removeCallbacks
     * can cancel only the fallback and leave pending skip or error posts in place.
     */
    Runnable autoToMainPageRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            releaseMyCount();
            finish();
        }
    };


    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The last tick shows at least 1, so 0 is set explicitly here.
            adTimeOutText.setText(String.valueOf(0));
            handler.post(toMainPageRunnable);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 2900 ms left shows 2.
            adTimeOutText.setText(String.valueOf(millisUntilFinished / 1000));
        }
    }
}
