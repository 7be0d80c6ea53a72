/*
 * A compound control for one DSP band, laid out horizontally or vertically from its XML
 * attributes. In horizontal mode the bar and the bottom text box both hold a high-pass/low-pass
 * frequency, each keeping the other in step, and changes go to HpfLpfChangedListener; a centre
 * button opens a dialog that picks the filter slope. In vertical mode the bar sets a gain shown in
 * the centre text, the top box holds the band frequency and the bottom box its Q factor, all
 * reported to OnSeekViewChangeListener. Text watchers reject values above the maximum while
 * typing, and losing focus clamps the value to its minimum and maximum.
 */
package zalronia.venom.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;
import com.jakewharton.rxbinding.widget.RxSeekBar;

import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import zalronia.venom.R;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.utils.Assertions;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.view.listener.OnSeekViewChangeListener;

/**
 * 自定义瀑布轴，可用UI启动纵向和横向模式
 *
 */
public class SeekView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "SeekView";
    private Context mContext;
    /**
     * This default of true holds only for the one-argument constructor; the attribute constructors
     * read isSeekBar with false as their default.
     */
    private boolean mIsSeekBar = true;
    private int mOrientation = LinearLayout.HORIZONTAL;
    private boolean mEditEnabled = true;

    /**
     * UI控件
     */
    TextView mOffBtn,mCenterText;
    SeekBar mSeekBar;
    VerticalSeekBar mVerticalSeekBar;
    VerticalSeekBarWrapper mVerticalSeekBarWrapper;
    ClearEditText mTopEdit, mBottomEdit;
    View.OnClickListener mOnClickListener = null;
    OnSeekViewChangeListener mOnSeekViewChangeListener = null;
    private HpfLpfChangedListener mHpfLpfChangedListener = null;
    /**
     * Only the vertical bar uses these; the horizontal bar always gets max 19980 whatever setMax
     * says.
     */
    int mSetMax, mSetProgress;
    /**
     * Shared by the slope dialog and getOrderArray. Index i of this array is the slope number the
     * dialog reports and setHPfLPfSlope accepts.
     */
    String[] orderArray = null;

    /**
     * 设置UI的属性值
     */
    private String mTopValue,
            mCenterValue,
            mBottomValue,
            mButtonValue;


    /**
     * Only stores the listener for onClick to forward. Since super is not called, View never
     * registers it, so touching the layout itself does not invoke it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }

    /**
     * Reads no attributes, so the view is horizontal with a visible bar and no preset texts.
     */
    public SeekView(Context context) {
        super(context);
        initView(context);
    }

    public SeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every attribute must be read before initView, because initView decides layout, texts and bar
     * range from these fields.
     */
    public SeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        /**
         * 获取自定义的属性值
         */
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.seekBar_view, defStyle, 0);
        mIsSeekBar = typedArray.getBoolean(R.styleable.seekBar_view_isSeekBar, false); // 设置是否使用seekbalr
        mTopValue = typedArray.getString(R.styleable.seekBar_view_topValue); // 设置顶部值
        mCenterValue = typedArray.getString(R.styleable.seekBar_view_centerValue); // 设置中间值
        mBottomValue = typedArray.getString(R.styleable.seekBar_view_bottomValue); // 设置底部值
        mOrientation = typedArray.getInt(R.styleable.seekBar_view_seekOrientation, HORIZONTAL); // 设置默认显示模式
        mButtonValue = typedArray.getString(R.styleable.seekBar_view_buttonValue); // 设置中间文本值
        mSetMax = typedArray.getInteger(R.styleable.seekBar_view_setMax, 100); // 设置最大值
        mSetProgress = typedArray.getInteger(R.styleable.seekBar_view_setProgress, 0); // 设置初始值
        mEditEnabled = typedArray.getBoolean(R.styleable.seekBar_view_seekTextEditable,true);
        // The TypedArray goes back to the pool here, so nothing may be read from it after this
        // line.
        typedArray.recycle();

        initView(context);
    }

    /**
     * 初始化UI
     *
     * @param context
     */
    private void initView(Context context) {

        mContext = context;
        // Attaching to this layout makes the inflated children its own, which the findViewById
        // calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.customise_seek_view, this, true);
        // Any orientation attribute other than horizontal gives vertical.
        setOrientation(mOrientation == HORIZONTAL ? HORIZONTAL : VERTICAL);
        mTopEdit = (ClearEditText) findViewById(R.id.top_text);
        // Preset text and the editable flag apply only when the attribute is given; otherwise the
        // box keeps the layout's state.
        if (mTopValue != null) {
            mTopEdit.setText(mTopValue);
            mTopEdit.setDefaultValue(mTopValue);
            mTopEdit.setEnabled(mEditEnabled);
        }

        mCenterText = (TextView) findViewById(R.id.center_text);
        if (mCenterValue != null) {
            mCenterText.setText(mCenterValue);
        }

        mBottomEdit = (ClearEditText) findViewById(R.id.bottom_text);
        if (mBottomValue != null) {
            mBottomEdit.setText(mBottomValue);
            mBottomEdit.setDefaultValue(mBottomValue);
            mBottomEdit.setEnabled(mEditEnabled);
        }

        mOffBtn = (TextView) findViewById(R.id.off_button);
        // A button value swaps the centre label for a clickable button that opens the slope
        // dialog.
        if (mButtonValue != null) {
            mOffBtn.setText(mButtonValue);
            mOffBtn.setVisibility(VISIBLE);
            mCenterText.setVisibility(GONE);
            mOffBtn.setOnClickListener(mSlopOrderSelectorClickListener);
        }

        mVerticalSeekBarWrapper = (VerticalSeekBarWrapper) findViewById(R.id.vertical_seek_bar);
        mVerticalSeekBar = (VerticalSeekBar) findViewById(R.id.SeekBar);
        mSeekBar = (SeekBar) findViewById(R.id.horizontal_seek_bar);

        if (getOrientation() == HORIZONTAL) { // 处于HORIZONTAL模式
            // SeekBar设置
            mVerticalSeekBarWrapper.setVisibility(GONE);
            mBottomEdit.setWidth(ScreenUtil.dip2px(mContext, 35));
            mBottomEdit.setHeight(ScreenUtil.dip2px(mContext, 25));
            mBottomEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setCurrProgress(Integer.valueOf(getBottomText())); // 设置滚动条的值
                }
            });
            // In horizontal mode only the bottom frequency box is editable.
            mTopEdit.setEnabled(false);
            mSeekBar.setVisibility(VISIBLE);
            setGravity(Gravity.CENTER_VERTICAL);
            if (!mIsSeekBar) {
                mSeekBar.setVisibility(INVISIBLE);
            } else {
                // With the +20 offset used below and in setCurrProgress, progress 0..19980 covers
                // 20..20000; progress 980 means 1000.
                mSeekBar.setMax(19980);
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    // Reports once, when the finger lifts, rather than on every step, since
                    // onProgressChanged does nothing.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { // 滚动停止的时候处理的方法
                        int freq = seekBar.getProgress() + 20;
                        int currFreq = 0;
                        // Text that does not parse leaves currFreq at 0, so any release position
                        // counts as a change.
                        try {
                            currFreq = (int) Float.valueOf(mBottomEdit.getText().toString()).floatValue();
                        } catch (Exception ignore) {
                        }

                        // Releasing the bar on the value already shown, such as 1000 with progress
                        // 980, does nothing.
                        if (freq == currFreq) {
                            return;
                        }

                        // This setText runs mBottomEditTextWatcher, which moves the bar to the
                        // same position and may also report the frequency.
                        mBottomEdit.setText(String.valueOf(freq)); // 将增长的值写入到底部文本框
                        LogUtil.d(TAG, "hplp freq change to :" + freq);
                        // Frequencies outside the high-pass/low-pass limits are shown but not
                        // reported.
                        if (mHpfLpfChangedListener != null
                                && freq <= DSPConstants.EQ_HPLP_FREQ_MAX
                                && freq >= DSPConstants.EQ_HPLP_FREQ_MIN) {
                            mHpfLpfChangedListener.onHpfLpfFreqChanged(SeekView.this, freq);
                        }
                    }
                });
            }
        } else { // VERTICAL模式
            // Vertical mode hides the horizontal bar and shows the wrapped vertical one.
            mSeekBar.setVisibility(GONE);
            mTopEdit.setWidth(ScreenUtil.dip2px(mContext, 35));
            mBottomEdit.setWidth(ScreenUtil.dip2px(mContext, 35));
            mVerticalSeekBarWrapper.setVisibility(VISIBLE);
            setGravity(Gravity.CENTER_HORIZONTAL);
            if (!mIsSeekBar) {
                mVerticalSeekBarWrapper.setVisibility(INVISIBLE);
            } else {
                mVerticalSeekBar.setMax(mSetMax);
                mVerticalSeekBar.setProgress(mSetProgress);
                // Only the user's moves are reported: skip(1) drops the current progress that
                // RxSeekBar emits at once on subscribing.
                RxSeekBar.userChanges(mVerticalSeekBar)
                        .skip(1)
                        .throttleWithTimeout(50, TimeUnit.MILLISECONDS)  // 50ms内只回调最后一次变化
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Integer>() {
                            // observeOn puts this on the main thread; throttleWithTimeout
                            // otherwise emits on RxJava's computation scheduler, where mCenterText
                            // must not be touched.
                            @Override
                            public void call(Integer progress) {
                                // Gain is progress minus 18: progress 0 gives -18 and progress 24
                                // gives 6, the inverse of setEqGain.
                                float value = progress - 18;
                                mCenterText.setText(String.valueOf((int) value));
                                LogUtil.i(TAG, "eq gain update to: " + value);
                                if (mOnSeekViewChangeListener != null) {
                                    mOnSeekViewChangeListener.onSeekBarChanged(SeekView.this, value);
                                }
                            }
                        });
            }
        }

        // 顶部文本值改变TextWatcher
        mTopEdit.addTextChangedListener(mTopEditTextWatcher);
        // 顶部文本框，当输入完成后就进行处理
        mTopEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clamping waits for focus to leave, so partial entries typed on the way to a
                // value are not forced into range.
                if (!hasFocus) {
                    String newValue = mTopEdit.getText().toString();
                    float newFreq = DSPConstants.EQ_FREQ_MIN;
                    // Text that does not parse, such as an empty box, is treated as EQ_FREQ_MIN.
                    try {
                        newFreq = Float.valueOf(newValue).floatValue();
                    } catch (Exception ignore) {
                    }

                    // Rewriting the text runs mTopEditTextWatcher, which keeps it since the
                    // clamped value is not above the maximum.
                    if (newFreq < DSPConstants.EQ_FREQ_MIN) {
                        mTopEdit.setText(String.valueOf((int) DSPConstants.EQ_FREQ_MIN)); // 设置20Hz的频率值
                        newFreq = DSPConstants.EQ_FREQ_MIN;
                    }

                    if (newFreq > DSPConstants.EQ_FREQ_MAX) {
                        mTopEdit.setText(String.valueOf((int) DSPConstants.EQ_FREQ_MAX)); // 设置20KHz的频率值
                        newFreq = DSPConstants.EQ_FREQ_MAX;
                    }
                    // Reported on every loss of focus, even when the value did not change.
                    if (Assertions.checkNotNull(mOnSeekViewChangeListener)) {
                        mOnSeekViewChangeListener.onTopValueChanged(SeekView.this, newFreq);
                    }
                }
            }
        });

        mBottomEdit.addTextChangedListener(mBottomEditTextWatcher);
        mBottomEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.d(TAG, "mBottomEdit onFocusChange hasFocus=" + hasFocus);

                // The same box holds a filter frequency in horizontal mode and a Q factor in
                // vertical mode, each with its own limits and listener.
                if (!hasFocus) {
                    if (getOrientation() == HORIZONTAL) {
                        String newValue = mBottomEdit.getText().toString();
                        float newFreq = DSPConstants.EQ_HPLP_FREQ_MIN;
                        try {
                            newFreq = Float.valueOf(newValue).floatValue();
                        } catch (Exception ignore) {
                        }

                        if (newFreq < DSPConstants.EQ_HPLP_FREQ_MIN) {
                            mBottomEdit.setText(String.valueOf((int) DSPConstants.EQ_HPLP_FREQ_MIN)); // 设置20Hz的频率值
                            newFreq = DSPConstants.EQ_HPLP_FREQ_MIN;
                        }

                        if (newFreq > DSPConstants.EQ_HPLP_FREQ_MAX) {
                            mBottomEdit.setText(String.valueOf((int) DSPConstants.EQ_HPLP_FREQ_MAX)); // 设置20KHz的频率值
                            newFreq = DSPConstants.EQ_HPLP_FREQ_MAX;
                        }
                        if (Assertions.checkNotNull(mHpfLpfChangedListener) && newFreq <= DSPConstants.EQ_HPLP_FREQ_MAX && newFreq >= DSPConstants.EQ_HPLP_FREQ_MIN) {
                            mHpfLpfChangedListener.onHpfLpfFreqChanged(SeekView.this, newFreq);
                        }
                    } else {
                        String newValue = mBottomEdit.getText().toString();
                        // Text that does not parse is treated as EQ_QFACTO_MIN.
                        float Q = DSPConstants.EQ_QFACTO_MIN;
                        try {
                            Q = Float.valueOf(newValue).floatValue();
                        } catch (Exception ignore) {
                        }

                        if (Q < DSPConstants.EQ_QFACTO_MIN) {
                            // String.valueOf on a float keeps the decimal part, so a fractional Q
                            // shows as written, for example 1.5.
                            mBottomEdit.setText(String.valueOf(DSPConstants.EQ_QFACTO_MIN));      // 设置0.5的Q值
                            Q = DSPConstants.EQ_QFACTO_MIN;
                        }

                        if (Q > DSPConstants.EQ_QFACTO_MAX) {
                            mBottomEdit.setText(String.valueOf(DSPConstants.EQ_QFACTO_MAX));      // 设置9的Q值
                            Q = DSPConstants.EQ_QFACTO_MAX;
                        }

                        if (Assertions.checkNotNull(mOnSeekViewChangeListener)) {
                            mOnSeekViewChangeListener.onBottomChanged(SeekView.this, Q);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks only the upper bound as each character is typed; a failed parse counts as 0 and
     * passes, so the box may be emptied, and the lower bound waits for focus loss.
     */
    private TextWatcher mTopEditTextWatcher = new TextWatcher() {
        String beforeValue;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The text before each edit is kept so a rejected edit can be undone.
            beforeValue = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            float newFreq = 0.0f;
            try {
                newFreq = Float.valueOf(mTopEdit.getText().toString()).floatValue();
            } catch (Exception ignore) {
            }
            //如果EditText中输入的值大于20KHz，则无效输入,恢复为修改前的值
            if (newFreq > DSPConstants.EQ_FREQ_MAX) {
                // This setText runs the watcher again with the restored text; the cursor then goes
                // to the end so typing continues after it.
                mTopEdit.setText(beforeValue);
                Editable etext = mTopEdit.getText();
                Selection.setSelection(etext, etext.length());
            }

        }
    };

    /**
     * Same upper-bound rule as the top box, but in horizontal mode it also moves the bar and
     * reports each in-range value as it is typed; typing 1000 passes through 1, 10 and 100 on the
     * way.
     */
    private TextWatcher mBottomEditTextWatcher = new TextWatcher() {
        String beforeValue;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeValue = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // A failed parse, as for an empty box, leaves 0.
            float newFreq = 0.0f;
            try {
                newFreq = Float.valueOf(s.toString()).floatValue();
            } catch (Exception ignore) {
            }

            if (getOrientation() == HORIZONTAL) {
                //如果EditText中输入的值大于20KHz，则无效输入,恢复为修改前的值
                if (newFreq > DSPConstants.EQ_HPLP_FREQ_MAX) {
                    // setBottomEditText restores beforeValue, which may be empty or not a number,
                    // and moves the bar to it. Re-entering this watcher with the old text ends
                    // there, since it reads as at most 20000.
                    setBottomEditText(beforeValue);
                    Editable etext = mBottomEdit.getEditableText();
                    Selection.setSelection(etext, etext.length());
                } else {
                    // Empty text gives progress -20, which SeekBar clamps to 0.
                    setCurrProgress((int) newFreq); // 设置滚动条的值
                    LogUtil.d(TAG, "hplp freq change to :" + newFreq + ", notify callback");
                    if (Assertions.checkNotNull(mHpfLpfChangedListener) && newFreq <= DSPConstants.EQ_HPLP_FREQ_MAX && newFreq >= DSPConstants.EQ_HPLP_FREQ_MIN) {
                        mHpfLpfChangedListener.onHpfLpfFreqChanged(SeekView.this, newFreq);
                    }
                }
            } else {
                // In vertical mode the box holds a Q factor, checked against EQ_QFACTO_MAX
                // instead.
                if (newFreq > DSPConstants.EQ_QFACTO_MAX) { // 如果输入的新的Q值超过了9.0，则恢复为修改前的值
                    setBottomEditText(beforeValue);
                    Editable etext = mBottomEdit.getEditableText();
                    Selection.setSelection(etext, etext.length());
                } else {
                    LogUtil.d(TAG, "eq qFactor change to :" + newFreq + ", notify callback");
                    // Any value not above the maximum is reported, including 0 for text that does
                    // not parse; the minimum is applied on focus loss.
                    if (Assertions.checkNotNull(mOnSeekViewChangeListener)) {
                        mOnSeekViewChangeListener.onBottomChanged(SeekView.this, newFreq);
                    }
                }
            }
        }
    };

    private View.OnClickListener mSlopOrderSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The array is reloaded on every click, which also fills the cache that getOrderArray
            // reads.
            orderArray = getResources().getStringArray(R.array.hp_lp_order_array);
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                    .setItems(orderArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the row index, so the label shown and the slope reported
                            // always come from the same entry.
                            setButtonText(orderArray[which]);
                            if (mHpfLpfChangedListener != null) {
                                mHpfLpfChangedListener.onHpfLpfSlopeChanged(SeekView.this, which);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Nothing to do here: the dialog closes itself and the slope stays as it
                        // was.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create()
                    .show();
        }
    };

    /**
     * Loads the array on first use when no dialog has filled it yet.
     */
    private String[] getOrderArray() {
        if (!Assertions.checkNotNull(orderArray)) {
            orderArray = mContext.getResources().getStringArray(R.array.hp_lp_order_array);
        }
        return orderArray;
    }

    /**
     * Holding one listener clears the other, so a view reports either EQ changes or
     * high-pass/low-pass changes, never both.
     */
    public void setOnSeekViewChangeListener(OnSeekViewChangeListener onSeekViewChangeListener) {
        this.mHpfLpfChangedListener = null;
        this.mOnSeekViewChangeListener = onSeekViewChangeListener;
    }

    public void setHpLpChangedListener(HpfLpfChangedListener onHpLpChangedListener) {
        this.mOnSeekViewChangeListener = null;
        this.mHpfLpfChangedListener = onHpLpChangedListener;
    }

    /**
     * 设置顶部文本值
     *
     * @param topEditText 顶部文本值
     */
    public void setTopEditText(String topEditText) {
        mTopEdit.setText(topEditText);
    }

    /**
     * 设置中间Button的文本值
     *
     * @param buttonText
     */
    public void setButtonText(String buttonText) {
        mOffBtn.setText(buttonText);
    }

    /**
     * 设置底部文本值
     *
     * @param bottomEditText 底部文本值
     */
    public void setBottomEditText(String bottomEditText) {
        // setText runs mBottomEditTextWatcher first, which in horizontal mode already moves the
        // bar and may report the value.
        mBottomEdit.setText(bottomEditText);
        if (getOrientation() == HORIZONTAL) {
            // Text that is not a number leaves the bar where the text watcher put it.
            try {
                setCurrProgress((int) Float.valueOf(bottomEditText).floatValue()); // 设置滚动条的值
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 设置当前滚动条的值
     *
     * @param progress 当前值
     */
    public void setCurrProgress(int progress) {
        // Horizontal progress is the frequency minus 20, the inverse of onStopTrackingTouch: 1000
        // gives 980. Values outside 20..20000 are clamped by SeekBar.
        if (getOrientation() == HORIZONTAL) {
            mSeekBar.setProgress(progress - 20); // 设置滚动条的值
        } else {
            mSeekBar.setProgress(progress - 12); // 设置滚动条的值
        }
    }

    /**
     * 设置底部文本焦点改变监听器
     */
    public void setBottomOnFocusChangeListener(OnFocusChangeListener listener) {
        // A view holds one focus listener, so this replaces the handler from initView and its
        // clamping on focus loss no longer runs.
        mBottomEdit.setOnFocusChangeListener(listener);
    }

    /**
     * 获取底部文本值
     */
    public String getBottomText() {
        return mBottomEdit.getText().toString();
    }


    /**
     * 获取中间标记值
     */
    public String getCenterText() {
        return mCenterText.getText().toString();
    }

    /**
     * 设置Eq的频率值
     *
     * @param freq
     */
    public void setEqFreq(float freq) {
        // The fraction is dropped, so 1000.9 shows as 1000; mTopEditTextWatcher runs on this text.
        mTopEdit.setText(String.valueOf((int) freq));
        mTopEdit.setDefaultValue(String.valueOf((int) freq));
    }

    public void setEqGain(float gain) {
        mCenterText.setText(String.valueOf((int) gain));
        // This is the inverse of the -18 offset, so a gain of -6 becomes progress 12.
        // RxSeekBar.userChanges reports only the user's moves, so this does not reach
        // onSeekBarChanged and the band keeps its exact gain.
        mVerticalSeekBar.setProgress((int) gain + 18);
    }

    /**
     * 设置Q值
     *
     * @param qf
     */
    public void setEqQFactor(float qf) {
        // mBottomEditTextWatcher runs on this text, so in vertical mode a value not above
        // EQ_QFACTO_MAX also reaches onBottomChanged.
        mBottomEdit.setText(String.valueOf(qf));
        mBottomEdit.setDefaultValue(String.valueOf(qf));
    }

    /**
     * 设置HPF/LPF的频率值
     *
     * @param freq
     */
    public void setHPfLPfFreq(float freq) {
        LogUtil.d(TAG, "hplp freq update to :" + freq);
        // Truncated as in setEqFreq; mBottomEditTextWatcher then moves the bar and may report this
        // value to mHpfLpfChangedListener.
        mBottomEdit.setText(String.valueOf((int) freq));
        if (getOrientation() == HORIZONTAL) {
            setCurrProgress((int) freq); // 设置滚动条的值
        }
    }

    /**
     * 设置HPF/LPF的斜率值
     *
     * @param slope
     */
    public void setHPfLPfSlope(int slope) {
        // slope must be a valid index into hp_lp_order_array, the index the dialog reports; any
        // other value throws ArrayIndexOutOfBoundsException.
        mOffBtn.setText(getOrderArray()[slope]);
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    //回调
    public interface HpfLpfChangedListener {
        /**
         * freq is in the same unit as the bottom box and the bar; slope is an index into
         * hp_lp_order_array.
         */
        void onHpfLpfFreqChanged(SeekView view, float freq);

        void onHpfLpfSlopeChanged(SeekView view, int slope);
    }

}
