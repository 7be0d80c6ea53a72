/*
 * Shows a bitmap full screen with a seconds countdown, and closes when the countdown ends or the
 * skip view is tapped. The constructor inflates the layout and binds the bitmap, then starts a
 * MyCount timer at once, so counting begins at construction, not at show(). Touching outside and
 * the back key cannot cancel the dialog. The skip click and detachment both stop the timer through
 * releaseMyCount.
 */
package zalronia.venom.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zalronia.venom.R;

public class AdShowDialog  extends Dialog {


    private ImageView welcomeImage;
    private TextView adTimeOutText;
    private TextView adSkipBtn;


    private MyCount myCount;

    public AdShowDialog(Context context, Bitmap bitmap, int timeCount) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        initUI(bitmap, timeCount);
        setProperty();

    }


    private void initUI(Bitmap bitmap, int timeCount) {
        setContentView(R.layout.ad_show_dialog);
        welcomeImage = (ImageView) findViewById(R.id.welcomeImage);
        adTimeOutText = (TextView) findViewById(R.id.adTimeOutText);
        adSkipBtn = (TextView) findViewById(R.id.adSkipBtn);
        adSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseMyCount();
                dismiss();
            }
        });

        welcomeImage.setImageBitmap(bitmap);
        startMyCount(timeCount * 1000);
    }


    private void setProperty() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }


    private void startMyCount(long timeCount) {
        // The extra 120 ms keeps the first tick at the full count: 5 seconds becomes 5120 ms, so
        // onTick shows 5120 / 1000 = 5 even after a few ms have passed.
        myCount = new MyCount(timeCount + 120, 1000);
        myCount.start();
    }


    /** Dismissed by its owner or its host closed: the timer stops with the window. */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseMyCount();
    }


    /**
     * Nulling the field makes a later call, such as detach after skip, do nothing.
     */
    private void releaseMyCount() {
        if (null != myCount) {
            myCount.cancel();
            myCount = null;
        }
    }


    class MyCount extends CountDownTimer {


        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onFinish() {
            adTimeOutText.setText(String.valueOf(0));
            dismiss();
        }


        @Override
        public void onTick(long millisUntilFinished) {
            adTimeOutText.setText(String.valueOf(millisUntilFinished / 1000));
        }
    }


}
