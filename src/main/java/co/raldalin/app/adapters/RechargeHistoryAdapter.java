/*
 * Lists past recharges, one list_item_recharge_history row per RechargeHistoryItem. Each row shows
 * the mobile number, the date with the ID on a second line, the amount prefixed by the
 * "amount_type" preference, and a status text. Rows are recycled through a ViewHolder kept in the
 * view tag.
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
import co.raldalin.app.datamodels.RechargeHistoryItem;

import java.util.ArrayList;

public class RechargeHistoryAdapter extends BaseAdapter {
    ArrayList<RechargeHistoryItem> list;
    Context ctx;
    LayoutInflater inflater;
    private SharedPreferences sharedPreferences;


    public RechargeHistoryAdapter(Context ctx, ArrayList<RechargeHistoryItem> list) {
        this.list = list;
        this.ctx = ctx;
        // Getting the inflater from LAYOUT_INFLATER_SERVICE gives the same kind of inflater as
        // LayoutInflater.from(ctx).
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
        // The id is the position, so an id does not follow a given recharge if the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Child views are looked up once, when the row is created, and later binds reuse them from
        // the tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_recharge_history, null ,false);

            holder.mobileNumber = (TextView) convertView.findViewById(R.id.recharge_mobile_number);
            holder.dateIdTv = (TextView) convertView.findViewById(R.id.recharge_date_id);
            holder.amountTv = (TextView) convertView.findViewById(R.id.recharge_amount);
            holder.status = (TextView) convertView.findViewById(R.id.recharge_status);

            convertView.setTag(holder);
        }

        else
            holder = (ViewHolder)convertView.getTag();

        holder.mobileNumber.setText(this.list.get(position).getMobile());
        // The date and ID are stacked in one TextView. For example, a date "12 Jan" and ID 884
        // show as "12 Jan" followed by "ID: 884" on the next line.
        holder.dateIdTv.setText(this.list.get(position).getDate() + "\nID: " + this.list.get(position).getId());
        // The preference is read on each bind, so a prefix change shows once rows are rebound.
        holder.amountTv.setText(sharedPreferences.getString("amount_type", "") + this.list.get(position).getAmount());
        holder.status.setText(this.list.get(position).getStatus());

        return convertView;
    }

    public class ViewHolder{
        TextView mobileNumber, dateIdTv, amountTv, status;
    }
}
