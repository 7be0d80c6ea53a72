/*
 * Lays out a dial: a center view with id id_circle_menu_item_center, plus indicator strips along
 * an arc that starts at 145 degrees and steps 25 degrees. onMeasure must run first because it
 * stores mHeight, which layout, hit testing and angle math all read. A DOWN counts only in a ring
 * near the current ring-image angle. Each MOVE turns the touch point into a screen angle, rotates
 * the CircleImageView, lights indicators through matchItem and reports the angle. setMenuItemIcons
 * inflates the indicators and tags each image with its index.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

import zalronia.venom.R;
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.view.listener.OnCircleTouchListener;

public class CircleViewGroup extends ViewGroup {

	/**
	 * 菜单的个数
	 */
	private int mMenuItemCount;
	/**
	 * 子菜单的个数上限
	 */
	private static final int ITEM_MAX_CONNT = 13;
	/**
	 * These ratios are fractions of mHeight: at 760 an arc item is laid out 625 by 50 px, and the
	 * center view is 550 px square.
	 */
	private static final float RADIO_DEFAULT_CHILD_DIMENSION = 50 / 760f;

	private static final float RADIO_DEFAULT_CHILD_DIMENSION_WIDTH = 625 / 760f;
	private static final float RADIO_DEFAULT_CENTERITEM_DIMENSION = 550 / 760f;
	private static final float RADIO_DEFAULT_CENTERITEM_LEFT = 1 / 2f;


	/**
	 * 第一个菜单项的起始角度
	 */
	private double mOuterStartAngle = 0;
	/**
	 * 每个菜单的角度
	 */
	private float mOneAngle;
	/**
	 * 交互事件
	 */
	private OnCircleTouchListener mOnCircleTouchListener;


	private float mOuterTmpAngle = 135;

	private List<Integer> resIds;

	public CircleViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout math uses mHeight alone and ignores padding, so padding is set to zero.
		setPadding(0, 0, 0, 0);
	}

	private int mHeight;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// mHeight is set by onMeasure, so onMeasure must run before layout.
		// Laying out the child views
		final int childCount = getChildCount();

		float height = mHeight;

		int left, top;
		int cWidth = (int) (height * RADIO_DEFAULT_CHILD_DIMENSION_WIDTH);
		int cHeight = (int) (height * RADIO_DEFAULT_CHILD_DIMENSION);

		mOneAngle = 25f;
		mOuterStartAngle = 145;
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);

			if (child.getId() == R.id.id_circle_menu_item_center) {
				continue;
			}

			// For mHeight 760: cHeight is 50, arcRadius 355 and centerLeft 100. The first item, at
			// 145 degrees, gets left 100 + round(355 * -0.819 - 25) = -216 and top 380 + round(355
			// * 0.574 - 25) = 559. Angles grow clockwise on screen because y points down.
			float arcRadius = (height/2)
					- cHeight / 2;

			int centerLeft = mHeight * 200 / 1520;
			left = centerLeft + (int) Math.round(arcRadius
					* Math.cos(Math.toRadians(mOuterStartAngle)) - 0.5F * cHeight);
			top = mHeight / 2
					+ (int) Math.round(arcRadius
					* Math.sin(Math.toRadians(mOuterStartAngle)) - 0.5F
					* cHeight);
			child.layout(left, top, left + cWidth, top + cHeight);
			mOuterStartAngle += mOneAngle;



		}

		View cView = findViewById(R.id.id_circle_menu_item_center);
		if (cView != null) {
			left = (int) (mHeight * RADIO_DEFAULT_CENTERITEM_LEFT
					- cView.getMeasuredWidth() / 2);
			top = mHeight / 2 - cView.getMeasuredWidth() / 2;
			cView.layout(left, top, left + cView.getMeasuredWidth(), top
					+ cView.getMeasuredWidth());
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMesureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		int height = MeasureSpec.getSize(heightMesureSpec);
		int heightMode = MeasureSpec.getMode(heightMesureSpec);

		// If either dimension is not exact, both fall back to the suggested minimum or, when that
		// is 0, to the smaller screen side: a 1080 by 1920 screen gives 1080 by 1080.
		if (widthMode != MeasureSpec.EXACTLY
				|| heightMode != MeasureSpec.EXACTLY) {
			width = getSuggestedMinimumWidth();
			width = width == 0 ? getDefaultWidth() : width;

			height = getSuggestedMinimumHeight();
			height = height == 0 ? getDefaultWidth() : height;


		}
		setMeasuredDimension(width, height);
		// Measurement
		mHeight = height;
		int childCount = getChildCount();
		int menuitemWidth = (int) (mHeight * RADIO_DEFAULT_CHILD_DIMENSION_WIDTH);

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);

			int makeMeasureSpec = -1;

			if (child.getId() == R.id.id_circle_menu_item_center) {
				makeMeasureSpec = MeasureSpec.makeMeasureSpec(
						(int) (mHeight * RADIO_DEFAULT_CENTERITEM_DIMENSION),
						MeasureSpec.EXACTLY);
			} else {
				makeMeasureSpec = MeasureSpec.makeMeasureSpec(menuitemWidth,
						MeasureSpec.EXACTLY);
			}
			child.measure(makeMeasureSpec, makeMeasureSpec);
		}

	}
	private boolean mIsHandle = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		int action = ev.getAction();
		switch(action){
			case MotionEvent.ACTION_DOWN:
				// Returning false on DOWN drops the rest of that gesture for this view, so MOVE
				// only arrives after a DOWN on the handle. DOWN and MOVE never reach super.
				mIsHandle = isHandlePoint(x, y);
				return mIsHandle;
			case MotionEvent.ACTION_MOVE:
				float angle = getAngle(x, y);
				// 角度不在45°到135°之间时, 改变蓝色圈的角度值
				if (!(angle >= 45 && angle <= 135)) {
					setMenuCentreAngle(angle);
				}
				return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 判断该点是否在点的蓝色圈上.
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean isHandlePoint(float x, float y) {
		// A hit needs the distance from the center to lie between mHeight/2 minus dip2px(90) and
		// mHeight/2 minus dip2px(40). It also needs the touch angle within 15 degrees of the image
		// angle, with both bounds exclusive. If those calls gave 180 and 80 at mHeight 760, the
		// ring would run 200 to 300 px out. An image angle of 200 accepts 186 to 214, with no wrap
		// at 0/360.
		float imageAngle = ((CircleImageView)findViewById(R.id.id_circle_menu_center_image)).getImageAngle();
		float angle = getAngle(x, y);
		double dis = Math.hypot(x - (mHeight * 0.5D), y - (mHeight / 2D));
		if (dis < mHeight * 0.5D - ScreenUtil.dip2px(getContext(), 40)
				   && dis > mHeight * 0.5D - ScreenUtil.dip2px(getContext(), 90)) {
			if (imageAngle + 15 > angle && angle > imageAngle - 15) {
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
		}

		getParent().requestDisallowInterceptTouchEvent(false);
		return false;
	}

	/**
	 * 设置监听事件
	 * 
	 * @param onMenuItemClickListener
	 */
	public void setOnMenuItemClickListener(
			OnCircleTouchListener onMenuItemClickListener) {
		mOnCircleTouchListener = onMenuItemClickListener;

	}

	/**
	 * 添加菜单项
	 * 
	 * @param res
	 *            菜单的背景图片
	 */
	public void setMenuItemIcons(List<Integer> res) {
		// Accepts 1 to 12 icons; null, empty or 13 or more throws.
		this.resIds = res;
		if (res == null) {
			throw new IllegalArgumentException("items error");
		}

		mMenuItemCount = res.size();
		if (mMenuItemCount == 0 || mMenuItemCount >= ITEM_MAX_CONNT) {
			throw new IllegalArgumentException(
					"the number of items can't be more than eight");
		}
		addMenuItems(mMenuItemCount);
	}

	private void addMenuItems(int count) {
		LayoutInflater mInflater = LayoutInflater.from(getContext());
		initItems();
		for (int i = 0; i < count; i++) {
			View menuItem = mInflater.inflate(R.layout.item_circle_menu, this,
					false);
			ImageView iv = (ImageView) menuItem.findViewById(R.id.item_image);
			if (iv != null) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(resIds.get(i));
				// This Integer tag is how matchItem finds the image with findViewWithTag.
				iv.setTag(i);
			}
			addView(menuItem);

		}
		setMenuCentre(0);
	}

	/**
	 * 初始菜单点击项为第一项
	 * 
	 * @param count
	 * 		第几个animationView
	 */
	public void setMenuCentre(int count) {
		// Any count below mMenuItemCount gives the same result, the ring image at mOuterTmpAngle
		// (135); count only decides whether anything happens.
		if (count >= mMenuItemCount) {
			return;
		}
		CircleImageView cImageView = (CircleImageView) findViewById(R.id.id_circle_menu_center_image);
		cImageView.setImageAngle(mOuterTmpAngle, false);
	}

	/**
	 * 点击屏幕后移动按钮圈角度
	 * @param angle （角度）
	 */
	public void setMenuCentreAngle(float angle) {
		// setCircleAngle makes the same two updates without the callback. This one needs a
		// listener set through setOnMenuItemClickListener.
		CircleImageView cImageView = (CircleImageView) findViewById(R.id.id_circle_menu_center_image);
		//设置自身蓝圈角度大小
		cImageView.setImageAngle(angle, true);
		//animationView 跟随点击位置的角度大小
		matchItem(angle);
		//将当前角度大小回调给监听者
		mOnCircleTouchListener.itemClick(cImageView, angle);
	}

	/**
	 * 范围角度
	 * @param angle
	 */
	public void setCircleAngle(float angle) {
		CircleImageView cImageView = (CircleImageView) findViewById(R.id.id_circle_menu_center_image);
		cImageView.setImageAngle(angle, true);
		matchItem(angle);
	}

	/**
	 * 每次点击移除其他 imgeview
	 */
	private void initItems() {
		int len = this.getChildCount();
		// The first two children stay and every later one is removed, so calling setMenuItemIcons
		// again replaces the items instead of adding more.
		if (len > 2) {
			for (int i = 2; i < len; i++) {
				this.removeViewAt(2);
			}
		}
	}

	/**
	 * 执行点击动画
	 * @param angle 角度（根据滑动位置所产生的的角度）
	 */
	private void matchItem(float angle) {
		if (mMenuItemCount == 0) {
			return;
		}

		// Only tags 0 to 10 are checked. From 135 to 360, item i lights when angle > 138 +
		// mOneAngle * i: with 25, an angle of 200 lights items 0 to 2, and items 9 and 10 (363,
		// 388) never light here. Between 40 and 135 all light; above 20 up to 40, items 0 to 9;
		// from 0 to under 20, items 0 to 8. Exactly 20 changes nothing.
		float nextStart = 138;
		//Tests whether this angle is in a normal range
		if (angle >= 135 && angle <= 360) {
			for (int i = 0; i < 11; i++) {
				float itemStart = nextStart;
				nextStart = nextStart + mOneAngle;
				ImageView imgView = (ImageView) findViewWithTag(i);
				if (imgView != null) {
					if (angle > itemStart) {
						imgView.setImageResource(R.mipmap.ic_button_fragment_home_volume_control_progressed);
					}else {
						imgView.setImageResource(R.mipmap.ic_button_fragment_home_volume_control_progress);
					}
				}
			}
		} else if (angle > 40){
			for (int i = 0; i < 11; i++) {
				ImageView imgView = (ImageView) findViewWithTag(i);
				if (imgView != null) {
					imgView.setImageResource(R.mipmap.ic_button_fragment_home_volume_control_progressed);
				}
			}
		} else if (angle > 20 ) {
			for (int i = 0; i < 11; i++) {
				ImageView imgView = (ImageView) findViewWithTag(i);
				if (imgView != null) {
					if (i <= 9) {
						imgView.setImageResource(R.mipmap.ic_button_fragment_home_volume_control_progressed);
					} else {
						imgView.setImageResource(R.mipmap.ic_button_fragment_home_volume_control_progress);
					}
				}
			}
		} else if (angle < 20 && angle >= 0 ){
			for (int i = 0; i < 11; i++) {
				ImageView imgView = (ImageView) findViewWithTag(i);
				if (imgView != null) {
					if (i <= 8) {
						imgView.setImageResource(R.mipmap.ic_button_fragment_home_volume_control_progressed);
					} else {
						imgView.setImageResource(R.mipmap.ic_button_fragment_home_volume_control_progress);
					}
				}
			}
		}
	}

	/**
	 * 获取默认的宽度
	 * 
	 * @return
	 */
	private int getDefaultWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return Math.min(outMetrics.widthPixels, outMetrics.heightPixels) ;
	}

	/**
	 * 获取点击位置所表达的角度值
	 * @param xTouch( x坐标)
	 * @param yTouch( y坐标)
	 * @return
	 */
	private float getAngle(float xTouch, float yTouch) {
		// The result runs clockwise on screen from the positive x axis, in [0, 360). An offset of
		// (-100, 100), left and below, gives 135, and (100, -100) gives 315. A point on either
		// axis, such as straight below the center, gives 0.
		double x = xTouch - (mHeight * 0.5D);
		double y = yTouch - (mHeight /2D);
		switch (getPositionCircle(x,y)) {
			case 1:
				return (float)(Math.asin(Math.abs(y) / Math.hypot(x, y)) * 180 / Math.PI);
			case 2:
				return 180F - (float)(Math.asin(Math.abs(y) / Math.hypot(x, y)) * 180 / Math.PI);
			case 3:
				return 180F + (float) (Math.asin(Math.abs(y) / Math.hypot(x, y))*180 / Math.PI);
			case 4:
				return 360F - (float) (Math.asin(Math.abs(y) / Math.hypot(x, y)) *180/Math.PI);
		}
		return 0;
	}

	/**
	 * 坐标系 1 2    3  4 分别对于坐标
	 */
	private int getPositionCircle(double x, double y){
		if (x>0 && y>0){
			return 1;
		} else if (x<0 && y>0) {
			return 2;
		} else if (x<0 && 0>y) {
			return 3;
		}else if(x>0 && 0>y) {
			return 4;
		}else {
			return 0;
		}
	}
}
