/*
 * Binds each Activities_Container to a row showing when, purchases, points and recruit name, and
 * gives the points one of two rounded backgrounds chosen by the item's clicked flag. Rows are
 * inflated and given the font only when none is offered for reuse, and the found views travel in a
 * ViewHolder tag. Items are read by position from the list given to the constructor.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynoro.fusion.R;

import java.util.ArrayList;

public class Activities_Adapter_Envoys extends ArrayAdapter<Activities_Container> {

	private Context ctx;
	private ArrayList<Activities_Container> datos;

	public Activities_Adapter_Envoys(Context context, ArrayList<Activities_Container> datos) {
		super(context, R.layout.table_when_purchases_envoys, datos);
		this.ctx = context;
		this.datos = datos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Typeface tipografia;

		if (convertView == null) {
			holder = new ViewHolder();
			// The typeface comes from the asset named by a string resource and is loaded once per
			// newly inflated row, not once per bind.
			tipografia = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.tipografia));
			convertView = LayoutInflater.from(ctx).inflate(R.layout.table_when_purchases_envoys, null);

			holder.purchases = (TextView) convertView.findViewById(R.id.purchases);
			holder.purchases.setTypeface(tipografia);
			holder.when = (TextView) convertView.findViewById(R.id.when);
			holder.when.setTypeface(tipografia);
			holder.points = (TextView) convertView.findViewById(R.id.points);
			holder.points.setTypeface(tipografia);
			holder.recruitName = (TextView) convertView.findViewById(R.id.recruitName);
			holder.recruitName.setTypeface(tipografia);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.when.setText(datos.get(position).getWhen());
		holder.purchases.setText(datos.get(position).getPurchases());
		holder.points.setText(datos.get(position).getPoints());
		holder.recruitName.setText(datos.get(position).getRecruitName());

		// Every bind sets one of the two backgrounds, so a recycled row never keeps the background
		// of the item it showed before.
		if (datos.get(position).isClicked()) {
			holder.points.setBackgroundResource(R.drawable.style_round_enabled);
		} else {
			holder.points.setBackgroundResource(R.drawable.style_round_disabled);
		}

		return convertView;

	}

	static class ViewHolder {
		TextView purchases;
		TextView when;
		TextView points;
		TextView recruitName;
	}

}
