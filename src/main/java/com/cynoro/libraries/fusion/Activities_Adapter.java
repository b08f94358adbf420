/*
 * Binds each Activities_Container in the list to a row of three text views showing when, purchases
 * and points, and colours the points text by its sign. getView inflates a row only when the list
 * offers none to reuse, sets the typeface once on that new row, and keeps its views in a
 * ViewHolder tag so recycled rows skip the lookups. Items are read by position from the list given
 * to the constructor.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynoro.fusion.R;

import java.util.ArrayList;

public class Activities_Adapter extends ArrayAdapter<Activities_Container> {

	private Context ctx;
	private ArrayList<Activities_Container> datos;

	public Activities_Adapter(Context context, ArrayList<Activities_Container> datos) {
		super(context, R.layout.table_when_purchases_points, datos);
		this.ctx = context;
		this.datos = datos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Typeface tipografia;

		if (convertView == null) {
			holder = new ViewHolder();
			tipografia = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.tipografia));
			convertView = LayoutInflater.from(ctx).inflate(R.layout.table_when_purchases_points, null);

			holder.purchases = (TextView) convertView.findViewById(R.id.purchases);
			holder.purchases.setTypeface(tipografia);
			holder.when = (TextView) convertView.findViewById(R.id.when);
			holder.when.setTypeface(tipografia);
			holder.points = (TextView) convertView.findViewById(R.id.points);
			holder.points.setTypeface(tipografia);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.when.setText(datos.get(position).getWhen());
		holder.purchases.setText(datos.get(position).getPurchases());
		holder.points.setText(datos.get(position).getPoints());

		// Any "-" in the text gives red, else green; the zero check below runs after it and wins,
		// so "0" ends up amber while "-5" stays red and "12" green.
		if (datos.get(position).getPoints().contains("-")) holder.points.setTextColor(Color.parseColor("#BE0411"));
		else holder.points.setTextColor(Color.parseColor("#A3BD31"));

		if (datos.get(position).getPoints().equals("0")) holder.points.setTextColor(Color.parseColor("#DB9600"));

		return convertView;
	}

	static class ViewHolder {
		TextView purchases;
		TextView when;
		TextView points;
	}

}
