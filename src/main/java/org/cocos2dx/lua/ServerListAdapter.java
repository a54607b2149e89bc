/*
 * Supplies the rows for a single-choice list of strings, each row showing one string beside a
 * radio button. Checked states live in a map keyed by row position, not in the recycled views. A
 * click clears every stored state, stores the clicked row's state and asks the list to redraw.
 * getView then rebuilds each row's check from the map, and getSelectedPosition reports the last
 * clicked row.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yoda.and.skyline.R;

import java.util.HashMap;

public class ServerListAdapter extends BaseAdapter {
	/**
	 * Keys are row positions as strings; a row that has never been drawn has no entry.
	 */
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	private Context context;
	private String[] beans;
	/**
	 * Starts at 0, which matches the default check on the first row, so reading it before any
	 * click still names the visible choice.
	 */
	private int m_iSelectedPosition = 0;
	
	public ServerListAdapter(Context context, String[] beans) {
		this.beans = beans;
		this.context = context;

	}

	@Override
	public int getCount() {
		return beans == null ? 0 : beans.length;
	}

	@Override
	public Object getItem(int position) {
		return beans == null ? null : beans[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getSelectedPosition(){
		return m_iSelectedPosition;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (beans == null) return null;
		
		ViewHolder viewHolder = null;
		String info = beans[position];
		LayoutInflater mInflater = LayoutInflater.from(context);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.serverlist_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = convertView.findViewById(R.id.tv_device_name);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.tvName.setText(info);
		final RadioButton radio = viewHolder.rb_state = convertView.findViewById(R.id.rb_light);

		viewHolder.rb_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			//重置，确保最多只有一项被选中
			for(String key:states.keySet()){        
				states.put(key, false);        
			}
			// For example, clicking row 2 sets every known key to false, stores true under "2" and
			// redraws, so row 0 now shows unchecked.
			states.put(String.valueOf(position), radio.isChecked());
			ServerListAdapter.this.notifyDataSetChanged();	
			m_iSelectedPosition = position;
		}});
		// With no stored state, the first item is checked by default
		boolean res = false;
		// Trace: row 0 with no entry makes the test false, so res is true; row 3 with no entry
		// makes it true, so res is false; a stored entry is used as it is.
		if(states.get(String.valueOf(position)) == null ? position != 0 : states.get(String.valueOf(position)) == false){        
			res = false;        
		}else        
			res = true;  
		// Writing the result back registers the key, so the reset loop in a later click can clear
		// it.
		states.put(String.valueOf(position), res);
		
		viewHolder.rb_state.setChecked(res);
		return convertView;
	}


	class ViewHolder{
		TextView tvName;
		RadioButton rb_state;
	}
}
