/*
 * Single callback that hands the chosen MainSub value, MAIN or SUB, to its listener.
 */
package zalronia.venom.view.listener;

/**
 * 用于切换主机和从机
 *
 */

public interface DspMainSubSwitchListener {
	void onDspMainSubSwitch(MainSub mainSub);
	public enum MainSub{MAIN, SUB};
}
