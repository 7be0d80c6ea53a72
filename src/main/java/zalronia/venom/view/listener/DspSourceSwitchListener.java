/*
 * Single callback that hands the newly selected DspSource to its registered listener.
 */
package zalronia.venom.view.listener;

import zalronia.venom.entity.DspSource;

/**
 * 用于切换输入源
 *
 */

public interface DspSourceSwitchListener {
	void onDspSourceSwitch(DspSource currentDspSource);
}
