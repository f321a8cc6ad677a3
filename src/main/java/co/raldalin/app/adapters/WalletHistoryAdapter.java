/*
 * Lists wallet history entries, each as a list_item_wallet_history row with the offer name, the
 * date and ID on two lines, and the amount. Rows are recycled by caching their three TextViews in
 * a ViewHolder stored as the view tag.
 */
package co.raldalin.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.raldalin.app.R;
import co.raldalin.app.datamodels.WalletHistoryItem;

import java.util.ArrayList;

public class WalletHistoryAdapter extends BaseAdapter {
    ArrayList<WalletHistoryItem> list;
    Context ctx;
    LayoutInflater inflater;
    private SharedPreferences sharedPreferences;


    public WalletHistoryAdapter(Context ctx, ArrayList<WalletHistoryItem> list) {
        this.list = list;
        this.ctx = ctx;
        // The inflater comes from the context's LAYOUT_INFLATER_SERVICE. It is created once here
        // and reused for every new row.
        inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ctx
                        .getApplicationContext());
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the id. Ids therefore follow list order, not particular
        // wallet entries.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // The row is inflated only when there is nothing to recycle. Otherwise the cached holder
        // is taken from the tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_wallet_history, null ,false);

            holder.offerNameTv = (TextView) convertView.findViewById(R.id.wallet_offer_name);
            holder.dateIdTv = (TextView) convertView.findViewById(R.id.wallet_date_id);
            holder.amountTv = (TextView) convertView.findViewById(R.id.wallet_amount);

            convertView.setTag(holder);
        }

        else
            holder = (ViewHolder)convertView.getTag();

        holder.offerNameTv.setText(this.list.get(position).getOfferName());
        // The newline puts the ID under the date. For example, a date "3 Mar" and ID 51 become "3
        // Mar" with "ID: 51" below it.
        holder.dateIdTv.setText(this.list.get(position).getDate() + "\nID: " + this.list.get(position).getId());
        // The amount is shown as getAmount returns it, with no prefix added.
        holder.amountTv.setText(this.list.get(position).getAmount());

        return convertView;
    }

    public class ViewHolder{
        TextView offerNameTv, dateIdTv, amountTv;
    }
}
