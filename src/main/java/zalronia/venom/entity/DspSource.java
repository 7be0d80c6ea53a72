/*
 * Names the four input sources and maps each one to an integer from 0 to 3; forIntentValue maps
 * those integers back.
 */
package zalronia.venom.entity;

public enum DspSource {
	BT(0),
	CH_2(1),
	CH_4(2),
	AUX(3);
	
	private int source;
	
	private DspSource(int source) {
		this.source = source;
	}
	
	public int getSource() {
		return this.source;
	}
	
	/**
	 * Returns null for any integer outside 0–3.
	 */
	public static DspSource forIntentValue(int intentValue) {
    	switch(intentValue) {
    	case 0:
    		return BT;
    	case 1:
    		return CH_2;
    	case 2:
    		return CH_4;
    	case 3:
    		return AUX;
		default:
			return null;
    	}
    }
}
