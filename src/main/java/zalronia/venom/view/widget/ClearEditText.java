/*
 * EditText that puts its default value back when it loses focus while empty or only whitespace,
 * and shows the soft keyboard when it gains focus. The default comes from the defaultValue
 * attribute or from setDefaultValue. Releasing the back key clears focus and hides the keyboard,
 * which starts that restore. setEditFlag switches getDefaultMovementMethod between the
 * superclass's method and none.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import zalronia.venom.R;

/**
 * 失去焦点且内容为空时恢复默认值的EditText
 *
 */
public class ClearEditText extends EditText {

	/**
	 * The TextView constructor calls getDefaultMovementMethod before this initializer runs, while
	 * the field is still false, so initView sets the movement method again. setEditFlag only
	 * affects later calls.
	 */
	private boolean mIsEdit = true;
	InputMethodManager imm = null;

	private String mValue = "";

	public ClearEditText(Context context) {
		super(context);
		initView(context);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.clear_edit_text);
		// getString returns null when the attribute is absent, so mValue is then null.
		mValue = arr.getString(R.styleable.clear_edit_text_defaultValue);
		arr.recycle();
		initView(context);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.clear_edit_text, defStyle, 0);
		mValue = arr.getString(R.styleable.clear_edit_text_defaultValue);
		arr.recycle();
		initView(context);
	}

	private void initView(Context context) {

		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setMovementMethod(getDefaultMovementMethod());
	}

	/**
	 * 设置默认值.
	 * @param defaultValue
	 */
	public void setDefaultValue(String defaultValue) {
		mValue = defaultValue;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Handled before the input method can consume the back key; the event still goes on to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			// The trimmed length is tested, so "  " counts as empty and is replaced by mValue.
			if (getText().toString().trim().length() == 0) {
				setText(mValue);
			}
		} else {
			imm.showSoftInput(this, 0);
		}
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		if (mIsEdit) {
			return super.getDefaultMovementMethod();
		} else {
			// With no movement method, the default arrow-key cursor movement and selection are
			// gone.
			return null;
		}
	}

	public void setEditFlag(boolean flag) {
		mIsEdit = flag;
	}

	public boolean isEdit() {
		return mIsEdit;
	}
}
