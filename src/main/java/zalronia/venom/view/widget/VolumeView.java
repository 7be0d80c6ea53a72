/*
 * Shows a titled volume value and a separate volume_db label as one tile whose background and text
 * colour switch between a normal and a focused look. The attribute constructors read the
 * background, colour resource, title and initial value, and initView then inflates the layout,
 * looks up the labels and applies those values. setText, getText, setTextColor and setFocus act on
 * the inflated TextViews, so they rely on initView having run.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zalronia.venom.R;

public class VolumeView extends RelativeLayout {
    private Context mContext;
    private TextView mVolume;
    private TextView mVolumeDb;
    private TextView mVolTitle;
    /**
     * -1 means unset. Only the attribute constructors give these fields a resource id, with
     * defaults, so a VolumeView built from a Context alone keeps the layout's own background and
     * colours.
     */
    private int mBackgroundRes = -1;
    private int mTextColor = -1;
    private String mTitleValue;
    /**
     * Initial value shown in the volume TextView. It is 0 unless an attribute constructor reads
     * another.
     */
    private Integer mVolumeValue = 0;

    public VolumeView(Context context) {
        super(context);
        initView(context);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.volume_view);
        mBackgroundRes = ta.getResourceId(R.styleable.volume_view_volumeViewBackground,
                R.mipmap.background_fragment_home_main_sub_normal);
        mTextColor = ta.getResourceId(R.styleable.volume_view_volumeColor, R.color.font_color_91);
        mTitleValue = ta.getString(R.styleable.volume_view_volumeTitle);
        mVolumeValue = ta.getInteger(2, 0);
        ta.recycle();
        initView(context);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.volume_view, defStyle, 0);
        mBackgroundRes = ta.getResourceId(R.styleable.volume_view_volumeViewBackground,
                R.mipmap.background_fragment_home_main_sub_normal);
        mTextColor = ta.getResourceId(R.styleable.volume_view_volumeColor, R.color.font_color_91);
        mTitleValue = ta.getString(R.styleable.volume_view_volumeTitle);
        mVolumeValue = ta.getInteger(2, 0);
        ta.recycle();
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.customise_main_sub_button, this, true);

        if (-1 != mBackgroundRes) {
            // Calls the int overload defined below, which takes a resource id rather than a
            // Drawable.
            setBackground(mBackgroundRes);
        }
        setGravity(Gravity.CENTER);
        mVolTitle = (TextView) findViewById(R.id.vol_title);
        mVolTitle.setText(mTitleValue);
        mVolume = (TextView) findViewById(R.id.volume);
        // setText writes into mVolume, so it must follow that lookup.
        setText(String.valueOf(mVolumeValue));
        mVolumeDb = (TextView) findViewById(R.id.volume_db);

        if (-1 != mTextColor) {
            // setTextColor must follow all three lookups because it also colours mVolumeDb.
            setTextColor(mTextColor);
        }
    }

    public void setText(String text) {
        mVolume.setText(text);
    }
    
    public String getText(){
    	return mVolume.getText().toString();
    }

    public void setBackground(int resId) {
        setBackgroundResource(resId);
    }

    /**
     * colorId is a colour resource id, resolved through the context's resources and applied to the
     * title, value and volume_db label, so all three share one colour.
     */
    public void setTextColor(int colorId) {
        mVolTitle.setTextColor(mContext.getResources().getColor(colorId));
        mVolume.setTextColor(mContext.getResources().getColor(colorId));
        mVolumeDb.setTextColor(mContext.getResources().getColor(colorId));
    }

    public void setFocus(boolean focus){
        // Focus gives the pink background and white text. Unfocused restores the normal background
        // and font_color_91, the same defaults the attribute constructors use, so setFocus(false)
        // returns the tile to its default look unless XML attributes chose others.
        setBackground(focus ? R.mipmap.background_fragment_home_main_sub_pink : R.mipmap.background_fragment_home_main_sub_normal);
        setTextColor(focus ? R.color.white : R.color.font_color_91);
    }
}
