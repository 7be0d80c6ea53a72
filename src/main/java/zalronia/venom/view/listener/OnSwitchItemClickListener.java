/*
 * Single callback that receives the DspSource tied to the clicked switch item.
 */
package zalronia.venom.view.listener;

import zalronia.venom.entity.DspSource;

/**
 * 
 * 用于点击输入源切换按钮时
 */

public interface OnSwitchItemClickListener {

	public void itemClick(DspSource dspSource);
}
