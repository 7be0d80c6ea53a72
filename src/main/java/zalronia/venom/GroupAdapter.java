/*
 * Binds a list of GroupItem objects to list rows, showing each item's name and a check image on
 * exactly one row, the one whose position equals index. New rows are inflated once and their child
 * views cached in a ViewHolder kept in the view's tag, so recycled rows skip the lookups. setIndex
 * moves the mark and redraws the rows.
 */
package zalronia.venom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
	private List<GroupItem> datas;
	private LayoutInflater mLayoutInflater;// 布局装载器对象
	/**
	 * Position of the checked row; it starts at 0, so the first row is checked until setIndex is
	 * called, and a value outside the list checks no row.
	 */
	private int index;
	public int getIndex() {
		return index;
	}


	public void setIndex(int index) {
		this.index = index;
		// Rebinding all rows is what hides the check on the old row and shows it on the new one.
		this.notifyDataSetChanged();
	}


	public GroupAdapter(Context context, List<GroupItem> datas){
		// Kept by reference, so changes to the caller's list appear here after the next
		// notifyDataSetChanged.
		this.datas=datas;
		this.context=context;
		this.mLayoutInflater = LayoutInflater.from(context);
	}
	
	
	


	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private Context context;

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView =mLayoutInflater.inflate(R.layout.group_item,null);
			holder = new ViewHolder();
			holder.dbValueText = (TextView) convertView.findViewById(R.id.db_value);
			holder.checkImage =(ImageView) convertView.findViewById(R.id.db_isCheck);
			// The tag carries the holder, so the else branch can reuse the cached views without
			// findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupItem item = (GroupItem) getItem(position);
		holder.dbValueText.setText(item.getName());
		if(position==index){
			holder.checkImage.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so checked and unchecked rows
			// lay out alike.
			holder.checkImage.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView dbValueText;
		
		public ImageView checkImage;
}
}
