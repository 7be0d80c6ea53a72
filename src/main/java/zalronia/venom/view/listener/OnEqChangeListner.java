package zalronia.venom.view.listener;

/**
 * SmartEq 事件 回调接口
 * 
 */
public interface OnEqChangeListner {

	/**
	 * Eq 指定索引值回调函数.
	 * 
	 * @param index
	 */
	public void onEqIndexSelected(int index);

	/**
	 * Eq Gain 指定索引 值回调函数.
	 * 
	 * @param index
	 * @param gain
	 */
	public void onEqGainChanged(int index, float gain);

	/**
	 * Frequency of the item at index changed.
	 */
	public void onEqFreqChanged(int index, float freq);

	/**
	 * Factor of the item at index changed.
	 */
	public void onEqFactorChanged(int index, float factor);

}
