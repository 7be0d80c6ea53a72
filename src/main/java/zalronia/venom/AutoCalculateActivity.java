/*
 * Lets the user enter a distance for each of six speaker channels, prefilled from shared
 * preferences and saved back as it is typed. onCreate tags each BaseLayout with its CHANNEL_NAME,
 * registers this activity as its highlight listener and attaches a per-channel text watcher, then
 * starts a background load of the stored values. The watcher reshapes each edit and, when the text
 * is plain digits, writes it under the channel's "_auto_delay" key on an io thread. Calculate
 * returns the six values as an int array extra "distance_arrays" with RESULT_OK; close returns
 * RESULT_CANCELED.
 */
package zalronia.venom;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.entity.DSPConstants.CHANNEL_NAME;
import zalronia.venom.view.listener.UpdateUIListener;
import zalronia.venom.view.widget.BaseLayout;

public class AutoCalculateActivity extends BaseActivity implements View.OnClickListener, UpdateUIListener {
    private TextView mCloseBtn;
    private TextView mCalculateBtn;

    private RelativeLayout mContainer;
    private BaseLayout mFLVolumeLeft;
    private BaseLayout mFRVolumeRight;
    private BaseLayout mRLVolumeLeft;
    private BaseLayout mRRVolumeRight;
    private BaseLayout mSubVolumeBottomL;
    private BaseLayout mSubVolumeBottomR;

    /**
     * Filled in onCreate in FL, FR, RL, RR, SUBL, SUBR order; the loader indexes it by
     * CHANNEL_NAME ordinal, so this order must match the enum's and hold an entry for each
     * constant.
     */
    private ArrayList<BaseLayout> mCustomiseVolumes = new ArrayList<>();

    /**
     * True while a highlight change may be applied; updateUI clears it and a delayed task sets it
     * back after 500 ms.
     */
    private boolean mIsLock = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_calculate_activity);
        mCloseBtn = (TextView) findViewById(R.id.close_btn);
        mCloseBtn.setOnClickListener(this);
        mCalculateBtn = (TextView) findViewById(R.id.calculate_btn);
        mCalculateBtn.setOnClickListener(this);

        mFLVolumeLeft = (BaseLayout) findViewById(R.id.left_view_1);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(CHANNEL_NAME.FL);
        mFLVolumeLeft.setUpdateUIListener(this);
        mFLVolumeLeft.setDbTextChangeListener(new AutoCalcDistanceTextWatcher(CHANNEL_NAME.FL));

        mFRVolumeRight = (BaseLayout) findViewById(R.id.right_view_1);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(CHANNEL_NAME.FR);
        mFRVolumeRight.setUpdateUIListener(this);
        mFRVolumeRight.setDbTextChangeListener(new AutoCalcDistanceTextWatcher(CHANNEL_NAME.FR));

        mRLVolumeLeft = (BaseLayout) findViewById(R.id.left_view_2);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(CHANNEL_NAME.RL);
        mRLVolumeLeft.setUpdateUIListener(this);
        mRLVolumeLeft.setDbTextChangeListener(new AutoCalcDistanceTextWatcher(CHANNEL_NAME.RL));

        mRRVolumeRight = (BaseLayout) findViewById(R.id.right_view_2);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(CHANNEL_NAME.RR);
        mRRVolumeRight.setUpdateUIListener(this);
        mRRVolumeRight.setDbTextChangeListener(new AutoCalcDistanceTextWatcher(CHANNEL_NAME.RR));

        mSubVolumeBottomL = (BaseLayout) findViewById(R.id.left_view_3);
        mCustomiseVolumes.add(mSubVolumeBottomL);
        mSubVolumeBottomL.setTag(CHANNEL_NAME.SUBL);
        mSubVolumeBottomL.setUpdateUIListener(this);
        mSubVolumeBottomL.setDbTextChangeListener(new AutoCalcDistanceTextWatcher(CHANNEL_NAME.SUBL));

        mSubVolumeBottomR = (BaseLayout) findViewById(R.id.right_view_3);
        mCustomiseVolumes.add(mSubVolumeBottomR);
        mSubVolumeBottomR.setTag(CHANNEL_NAME.SUBR);
        mSubVolumeBottomR.setUpdateUIListener(this);
        mSubVolumeBottomR.setDbTextChangeListener(new AutoCalcDistanceTextWatcher(CHANNEL_NAME.SUBR));

        mContainer = (RelativeLayout) findViewById(R.id.container);
        // Runs only after all six layouts are in mCustomiseVolumes, which the load result indexes.
        subscribeLoadDefaultDistanceObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the container so no input field holds it when the screen returns.
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.calculate_btn:
                // The array follows the same FL, FR, RL, RR, SUBL, SUBR order as
                // mCustomiseVolumes, each value cast to int.
                int[] distances = new int[]{
                        (int) mFLVolumeLeft.getDbText(),
                        (int) mFRVolumeRight.getDbText(),
                        (int) mRLVolumeLeft.getDbText(),
                        (int) mRRVolumeRight.getDbText(),
                        (int) mSubVolumeBottomL.getDbText(),
                        (int) mSubVolumeBottomR.getDbText()};
                Intent intent = new Intent();
                intent.putExtra("distance_arrays", distances);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void updateUI(CHANNEL_NAME channel_name) {
        // Only the first call in a 500 ms window changes the highlight: the layout whose tag is
        // channel_name is switched on and every other one off, with reference comparison working
        // because tags are enum constants; calls inside the window just pull focus back to the
        // container.
        if (mIsLock) {
            mIsLock = false;
            for (int i = 0; i < mCustomiseVolumes.size(); i++) {
                if (mCustomiseVolumes.get(i).getTag() == channel_name) {
                    mCustomiseVolumes.get(i).setStatusUI(true);
                } else {
                    mCustomiseVolumes.get(i).setStatusUI(false);
                }
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsLock = true;
                }
            }, 500);
        } else {
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();
        }
    }


    @Override
    public void onBackPressed() {
        // Without a call to super, the back key only clears every highlight and leaves the
        // activity open.
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            mCustomiseVolumes.get(i).setStatusUI(false);
        }
    }

    /**
     * Reads one int per CHANNEL_NAME on an io thread, using 0 for a missing key, and applies them
     * on the main thread where views may be touched; array slot i goes to mCustomiseVolumes entry
     * i.
     */
    void subscribeLoadDefaultDistanceObserver() {
        Observable.create(new Observable.OnSubscribe<Integer[]>() {

            @Override
            public void call(Subscriber<? super Integer[]> subscriber) {
                SharedPreferences sharedPreferences = ((VenomApplication) getApplication()).getDefaultSharedPfs();
                Integer[] integers = new Integer[CHANNEL_NAME.values().length];
                for (CHANNEL_NAME channel_name : CHANNEL_NAME.values()) {
                    // Keys are the constant's string form plus "_auto_delay", the same form the
                    // update observer writes.
                    integers[channel_name.ordinal()] = sharedPreferences.getInt(channel_name + "_auto_delay", 0);
                }
                subscriber.onNext(integers);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer[]>() {
                    @Override
                    public void call(Integer[] integers) {
                        for (int i = 0; i < integers.length; i++) {
                            mCustomiseVolumes.get(i).setDbText(integers[i].intValue());
                        }
                    }
                });
    }

    /**
     * The text is captured on the caller's thread; the filter and the synchronous commit run on an
     * io thread. Only non-empty all-digit text is saved, so "12.5" or "12cm" leaves the stored
     * value unchanged while "300" stores 300.
     */
    void subscribeDefaultDistanceUpdateObserver(final CHANNEL_NAME channelName, Editable editable) {
        Observable.just(editable.toString())
                .observeOn(Schedulers.io())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return !TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s);

                    }
                })
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        ((VenomApplication) getApplication()).getDefaultSharedPfs().edit().putInt(channelName + "_auto_delay", Integer.valueOf(s)).commit();
                    }
                });
    }

    /**
     * One instance per layout, holding the channel whose preference key its edits update.
     */
    private class AutoCalcDistanceTextWatcher implements TextWatcher {

        private CHANNEL_NAME channelName;

        public AutoCalcDistanceTextWatcher(CHANNEL_NAME channelName) {
            this.channelName = channelName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Editing s here makes the framework call this method again with the new text, so each
         * replacement must be stable: "0" and "512" both pass through unchanged. Text with exactly
         * three marks, such as "12.5cm", matches no branch and is kept as typed.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String numberStr = s.toString();
            int others = 0;
            for (int i = 0; i < numberStr.length(); i++) {
                char c = numberStr.charAt(i);
                // Counts marks: every character that is not a digit, such as '.', the degree
                // sign, letters, '-' or ','.
                if (c < '0' || c > '9') {
                    others++;
                }
            }

            // These four cases reset to "0": more than three marks, a lone mark such as ".", two
            // marks without "cm" such as "1.2.", or one mark that is not a point such as "12a".
            if (others > 3) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (others == 1 && numberStr.length() == 1) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (others == 2 && !numberStr.contains("cm")) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (others == 1 && !numberStr.contains(".")) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (others == 0 && numberStr.length() != 0) {
                // clamp values outside [0, 512] to the maximum
                if (!(Float.valueOf(numberStr) >= 0 && Float.valueOf(numberStr) <= 512)) {
                    // Plain digits are never negative, so only values above 512, such as "600",
                    // reach this reset.
                    s.delete(0, s.length());
                    s.insert(0, "512");
                }
            } else if (others == 1 && numberStr.substring(numberStr.indexOf(".") + 1, numberStr.length()).length() > 2) {
                // Keeps two places after the point, so "12.345" becomes "12.34", which the next
                // pass leaves alone.
                s.delete(numberStr.indexOf(".") + 3, s.length());
                s.insert(numberStr.indexOf(".") + 1, "");
            } else if (others == 1 && numberStr.length() >= 2
                    && !(Float.valueOf(numberStr) >= 0 && Float.valueOf(numberStr) <= 512)) {
                // A number with one point that parses above 512, such as "600.5", becomes "512";
                // "5." and ".5" parse in range and stay.
                s.delete(0, s.length());
                s.insert(0, "512");
            }
            // Runs on every pass, including the nested one a replacement triggers.
            subscribeDefaultDistanceUpdateObserver(channelName, s);
        }
    }
}
