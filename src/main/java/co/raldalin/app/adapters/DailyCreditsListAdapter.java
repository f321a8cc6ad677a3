/*
 * Binds a list of DailyCredit entries to rows of the daily_credit_offer layout for a ListView or
 * similar AdapterView. Each row shows the credit's duration, its value prefixed with the
 * "amount_type" string from default shared preferences, and a status icon that is visible only for
 * TAKEN credits. Rows are recycled through a ViewHolder stored as the view tag.
 */
package co.raldalin.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.raldalin.app.R;
import co.raldalin.app.datamodels.DailyCredit;
import co.raldalin.app.datamodels.Enums;

import java.util.ArrayList;

public class DailyCreditsListAdapter extends BaseAdapter{
	private Context ctx;
	/**
	 * The caller's list is kept by reference, so later changes to it appear once
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<DailyCredit> list;
	LayoutInflater inflater;
	private SharedPreferences sharedPreferences;
	
	public DailyCreditsListAdapter(Context ctx, ArrayList<DailyCredit> list)
	{
		this.ctx = ctx;
		this.list = list;
		inflater = LayoutInflater.from(ctx);
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx
						.getApplicationContext());
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with an item if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so one is inflated and its child
		// views are cached in the tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.daily_credit_offer, parent, false);
			holder.durationTV = (TextView)convertView.findViewById(R.id.daily_list_item_duration);
			holder.priceTV = (TextView)convertView.findViewById(R.id.dailycredits_amnt1);
			holder.icon = (ImageView)convertView.findViewById(R.id.dailycredits_status);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		holder.durationTV.setText(list.get(position).getDuration());
		// The icon is set on both branches because a recycled row may still carry the visibility
		// of a TAKEN item.
		if(list.get(position).getStatus() == Enums.dailyCreditTypes.TAKEN)
			holder.icon.setVisibility(View.VISIBLE);
		else
			holder.icon.setVisibility(View.GONE);
		// For example, a stored prefix "pts " and a value of 10 give "pts 10".
		holder.priceTV.setText(
				sharedPreferences.getString("amount_type", "") + list.get(position).getValue()); 
		
		return convertView;
	}
	
	class ViewHolder{
		TextView durationTV, priceTV;
		ImageView icon;
	} 

}
