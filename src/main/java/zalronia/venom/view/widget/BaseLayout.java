/*
 * Abstract RelativeLayout base for panels that edit a dB value and an angle value, with plus,
 * minus and angle buttons, mute state and a status UI that subclasses supply. All three
 * constructors lead into the three-argument one, so init runs once and fetches the
 * InputMethodManager that subclasses use. The shared DecimalFormat constants and the per-instance
 * angleFormat and dbFormat exist for subclasses. The latter two are left unassigned here. Optional
 * hooks such as the channel mute listener do nothing in this base class.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;

import zalronia.venom.entity.DSPConstants;
import zalronia.venom.view.listener.UpdateUIListener;

public abstract class BaseLayout extends RelativeLayout {
	/**
	 * Always three decimals and at least one integer digit: 1.5 formats as 1.500 and 0.25 as
	 * 0.250. Symbols come from the default locale.
	 */
	protected static final DecimalFormat SCALE_3_FORMAT = new DecimalFormat("#0.000");
	protected static final DecimalFormat SCALE_1_FORMAT = new DecimalFormat("#0.0");
	/**
	 * No decimals, with half-even rounding by default: 2.5 formats as 2 and 3.5 as 4.
	 */
	protected static final DecimalFormat SCALE_0_FORMAT = new DecimalFormat("#0");
	protected DecimalFormat angleFormat;
	protected DecimalFormat dbFormat;

	protected InputMethodManager imm = null;
	
	public BaseLayout(Context context) {
		this(context, null);
	}
	
	public BaseLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * 设置分贝输入框类型.
	 * 
	 * @param type
	 */
	public abstract void setDbInputType(int type);

	/**
	 * 设置分贝值(点击加减符号时调用).
	 * 
	 * @param db
	 *            分贝值
	 */

	public abstract void setDbText(float db);

	/**
	 * 获取分贝输入值.
	 * 
	 * @return
	 */
	public abstract float getDbText();

	/**
	 * 设置分贝输入监听.
	 * 
	 * @param textChangedListener
	 */
	public abstract void setDbTextChangeListener(TextWatcher textChangedListener);

	/**
	 * 设置diff 输入框输入监听 .
	 * 
	 * @param textChangedListener
	 */
	public abstract void setAngleTextChangeListener(TextWatcher textChangedListener);

	/**
	 * 设置角度值(调用diff计算角度时)
	 * 
	 * @param angle
	 *            角度值
	 */
	public abstract void setAngleText(float angle);

	/**
	 * 没置 -(减)按钮点击事件.
	 * 
	 * @param clickListener
	 */
	public abstract void setMinusBtnClick(OnClickListener clickListener);

	/**
	 * 设置+(加)按钮点击事件.
	 * 
	 * @param clickListener
	 */
	public abstract void setPlusBtnClick(OnClickListener clickListener);

	/**
	 * 设置diff计算按钮点击事件.
	 * 
	 * @param clickListener
	 */
	public abstract void setAngleToButton(OnClickListener clickListener);

	/**
	 * 获取diff输入框的值.
	 * 
	 * @return
	 */
	public abstract float getAngleText();

	public abstract void setUpdateUIListener(UpdateUIListener updateUIListener);
	public abstract void setMuteEnable(boolean mute);
	/**
	 * Reports false unless a subclass overrides it.
	 */
	public boolean isMuteEnable() {return false;}
	public abstract void setStatusUI(boolean enable);

	/**
	 * 增加一个Channel界面静音开关控件, 若切换开关, 则需要及时通知, 请回调其中的{@code onChannelMuteStatusChanged}函数.
	 */
	public void setChannelMuteStatusChangedListener(OnChannelMuteStatusChangedListener listener) {}

	/**
	 * Implemented by whoever registers through setChannelMuteStatusChangedListener, which ignores
	 * the listener in this base class.
	 */
	public interface OnChannelMuteStatusChangedListener {
		/**
		 * 函数回调, 及时告知修改后的Channel的静音状态
		 *
		 * @param channel 发生改变的Channel
		 * @param mute {@code <true>}表示静音, {@code <false>}表示其他
		 */
		void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channel, boolean mute);
	}
}
