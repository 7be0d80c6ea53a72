package zalronia.venom.view.listener;

import android.view.View;

public interface OnCircleTouchListener {
	/**
	 * CircleViewGroup passes the dial angle in degrees.
	 */
	public void itemClick(View view,float angle);
}
