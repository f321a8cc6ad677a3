/*
 * Shows offers that are in progress as list rows with an image, a title, a description, a subtext
 * and a value. The value is prefixed with the "amount_type" preference. Images load through the
 * shared Universal Image Loader instance. Tapping a row opens AppRetentionActivity for RETAIN
 * offers and OfferDetailActivity for any other type. Both screens get the same set of intent
 * extras taken from the tapped Offer. Rows are recycled through a ViewHolder kept in each view's
 * tag.
 */
package co.raldalin.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.raldalin.app.AppRetentionActivity;
import co.raldalin.app.OfferDetailActivity;
import co.raldalin.app.R;
import co.raldalin.app.datamodels.Enums;
import co.raldalin.app.datamodels.Offer;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class InProgressAdapter extends BaseAdapter {
	Context ctx;
	ArrayList<Offer> offersList;
	LayoutInflater inflater;
	/**
	 * This comes from ImageLoader.getInstance(), so every adapter that calls it uses one
	 * application-wide loader.
	 */
	ImageLoader imgLoader;
	private SharedPreferences sharedPreferences;
	
	public InProgressAdapter(Context ctx, ArrayList<Offer> offersList){
		this.ctx = ctx;
		this.offersList = offersList;
		this.inflater = LayoutInflater.from(ctx);
		this.imgLoader = ImageLoader.getInstance();
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx
						.getApplicationContext());
	}

	@Override
	public int getCount() {
		return offersList.size();
	}

	@Override
	public Object getItem(int position) {
		return offersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id refers to a slot in the list and not to a particular
		// offer.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Each row is inflated only when no recycled view is given. The lookups with findViewById
		// then run once per row instead of on every bind.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_in_progress, parent, false);
			
			holder.thumbnail = (ImageView)convertView.findViewById(R.id.in_progresss_icon);
			holder.title = (TextView)convertView.findViewById(R.id.in_progress_title);
			holder.description = (TextView)convertView.findViewById(R.id.in_progress_description);
			holder.subtext = (TextView)convertView.findViewById(R.id.in_progress_cation);
			holder.value = (TextView)convertView.findViewById(R.id.in_progress_text);
			
			convertView.setTag(holder);
		}
		else
			holder= (ViewHolder)convertView.getTag();
		
		// The image is requested on every bind, so a recycled thumbnail gets the image URL of the
		// offer now at this position.
		imgLoader.displayImage(offersList.get(position).getOfferImageUrl(), holder.thumbnail);
		holder.title.setText(offersList.get(position).getOfferName());
		holder.description.setText(offersList.get(position).getOfferDescription());
		holder.subtext.setText(offersList.get(position).getOfferSubtext());
		holder.value.setText(
				sharedPreferences.getString("amount_type", "")+offersList.get(position).getOfferValue());
		
		// A fresh listener is set on each bind and replaces the one from the row's earlier use.
		// Because it captures the final position, a tap opens the offer now shown in the row.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RETAIN offers go to the app-retention screen. Every other offer type goes to the
				// generic detail screen.
				if(offersList.get(position).getOfferType() == Enums.offerTypes.RETAIN)
				{
					// The extra keys ("type", "off_id", "steps" and the rest) are the interface
					// with the target activity, so renaming one here means changing it there too.
					// The cast that follows needs ctx to be an Activity. It plays pull_in_top as
					// the enter animation, and 0 means there is no exit animation.
					ctx.startActivity(new Intent(ctx, AppRetentionActivity.class)
					.putExtra("type", offersList.get(position).getOfferType())
					.putExtra("off_id", offersList.get(position).getOfferId())
					.putExtra("steps", offersList.get(position).getOfferSteps())
					.putExtra("desc", offersList.get(position).getOfferDetailedDescription())
					.putExtra("value", offersList.get(position).getOfferValue())
					.putExtra("image", offersList.get(position).getOfferImageUrl())
					.putExtra("subtext", offersList.get(position).getOfferSubtext())
					.putExtra("link", offersList.get(position).getOfferLink())
					.putExtra("extra_val", offersList.get(position).getOfferExtraVal())
					.putExtra("title", offersList.get(position).getOfferName()));
					((Activity)ctx).overridePendingTransition(R.anim.pull_in_top,0);
				}
				else
				{
					// This sends the same extras as the RETAIN branch, so both screens can read
					// the offer from identical keys.
					ctx.startActivity(new Intent(ctx, OfferDetailActivity.class)
					.putExtra("type", offersList.get(position).getOfferType())
					.putExtra("off_id", offersList.get(position).getOfferId())
					.putExtra("steps", offersList.get(position).getOfferSteps())
					.putExtra("desc", offersList.get(position).getOfferDetailedDescription())
					.putExtra("value", offersList.get(position).getOfferValue())
					.putExtra("image", offersList.get(position).getOfferImageUrl())
					.putExtra("subtext", offersList.get(position).getOfferSubtext())
					.putExtra("link", offersList.get(position).getOfferLink())
					.putExtra("extra_val", offersList.get(position).getOfferExtraVal())
					.putExtra("title", offersList.get(position).getOfferName()));
					((Activity)ctx).overridePendingTransition(R.anim.pull_in_top,0);
				}
			}
		});
		
		return convertView;
	}
	
	
	/**
	 * This holder caches the row's child views so that a rebind skips findViewById.
	 */
	public class ViewHolder{
		ImageView thumbnail;
		TextView title, description, subtext, value;
	}

}
