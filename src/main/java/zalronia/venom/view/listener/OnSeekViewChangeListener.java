package zalronia.venom.view.listener;

import android.view.View;

/**
 * 
 * 主要用于两个值条滑动和文本输入进行联动,
 */

public interface OnSeekViewChangeListener {
	
	/**
	 * 主控
	 */
	public void onSeekBarChanged(View view,float value);

	/**
	 * 顶部指示条
	 */
	public void onTopValueChanged(View view, float value);

	/**
	 * 底部编辑文本
	 */

	public void onBottomChanged(View view, float value);
	
}
