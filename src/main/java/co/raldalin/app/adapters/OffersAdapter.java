/*
 * Fills the main offers list. Each row of list_item_offer shows the offer's image, name,
 * description, subtext, value, and an action label picked by offer type. The value carries the
 * "amount_type" preference prefix, and images come from the shared Universal Image Loader. A tap
 * on a row routes RETAIN offers to AppRetentionActivity and all others to OfferDetailActivity,
 * with identical extras built from the Offer at that position. Views are recycled through a
 * ViewHolder stored in the row tag, which includes the button container so its label can be
 * changed on each bind.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.raldalin.app.AppRetentionActivity;
import co.raldalin.app.OfferDetailActivity;
import co.raldalin.app.R;
import co.raldalin.app.datamodels.Enums;
import co.raldalin.app.datamodels.Offer;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class OffersAdapter extends BaseAdapter {
	Context ctx;
	ArrayList<Offer> offersList;
	LayoutInflater inflater;
	ImageLoader imgLoader;
	/**
	 * The default shared preferences are read on every bind to get the prefix for the value text.
	 */
	private SharedPreferences sharedPreferences;

	public OffersAdapter(Context ctx, ArrayList<Offer> offersList) {
		this.ctx = ctx;
		this.offersList = offersList;
		this.inflater = LayoutInflater.from(ctx);
		this.imgLoader = ImageLoader.getInstance();
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx
						.getApplicationContext());
	}
	
	public int getCount(){
		return this.offersList.size();
	}
	public Object getItem(int position){
		return this.offersList.get(position);
	}
	/**
	 * The position is returned as the id, so ids change whenever the list order changes.
	 */
	public long getItemId(int position){
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent){
		
		ViewHolder holder = null;
		
		// A new row is inflated against the parent without being attached, and its child views are
		// cached, including the button container whose label is found on each bind.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_item_offer, parent, false);
			
		    holder.thumbnail = (ImageView) convertView.findViewById(R.id.offers_icon);
		    holder.title = (TextView) convertView.findViewById(R.id.offer_title);
			holder.description = (TextView) convertView.findViewById(R.id.offer_description);
			holder.subtext = (TextView) convertView.findViewById(R.id.offer_cation);
			holder.value = (TextView) convertView.findViewById(R.id.offer_text);
			holder.btn = (RelativeLayout)convertView.findViewById(R.id.offer_button);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		

		 // Any exception thrown by the image call is caught and dropped, so the text fields and
		 // click handling below still get bound.
		 try{ 
		imgLoader.displayImage(this.offersList.get(position).getOfferImageUrl(), holder.thumbnail);
		 } catch(Exception e)
		 {
		 }
		holder.title.setText(this.offersList.get(position).getOfferName());
		 holder.description.setText(this.offersList.get(position).getOfferDescription());
	        holder.subtext.setText(this.offersList.get(position).getOfferSubtext());
	        
		// The label depends only on offer type. The TextView is looked up inside the cached button
		// container each time, because the holder stores only the container.
		switch(this.offersList.get(position).getOfferType())
		{
		case CLICK:
			((TextView)holder.btn.findViewById(R.id.offer_status_button)).setText("CLICK");
			break;
		case INSTALL:
			((TextView)holder.btn.findViewById(R.id.offer_status_button)).setText("INSTALL");
			break;
		case REGISTER:
			((TextView)holder.btn.findViewById(R.id.offer_status_button)).setText("REGISTER");
			break;
		case SHARE:
			((TextView)holder.btn.findViewById(R.id.offer_status_button)).setText("SHARE");
			break;
		// RETAIN offers show the same "INSTALL" label as INSTALL offers, even though a tap sends
		// them to a different screen.
		case RETAIN:
			((TextView)holder.btn.findViewById(R.id.offer_status_button)).setText("INSTALL");
			break;
		default:
			break;
		}
	       // For example, a prefix "pts " and an offer value of 25 display "pts 25".
	       holder.value.setText(
				sharedPreferences.getString("amount_type", "")+offersList.get(position).getOfferValue());
		// The listener is replaced on every bind and captures the final position, so a recycled
		// row opens the offer it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The RETAIN type is the only one that opens AppRetentionActivity. The label
				// switch above has no effect on routing.
				if(offersList.get(position).getOfferType() == Enums.offerTypes.RETAIN)
				{
					// The cast of ctx to Activity for the transition requires the adapter to be
					// built with an Activity context. The key names must match those read by the
					// target activity.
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
					// The extras match the RETAIN branch key for key, so OfferDetailActivity
					// receives the same fields.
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
	
	
	public class ViewHolder{
		ImageView thumbnail;
		TextView title, description, subtext, value;
		RelativeLayout btn;
	}
}
