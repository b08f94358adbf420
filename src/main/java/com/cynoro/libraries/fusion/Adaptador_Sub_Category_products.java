/*
 * Shows each Container_Sub_Category_list as a row with just its sub-category name. A row from
 * style_sub_category_products is inflated and given the Nexa Bold typeface only when none is
 * offered for reuse. Its text view rides in the ViewHolder tag, so later binds only set the name.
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

public class Adaptador_Sub_Category_products extends ArrayAdapter<Container_Sub_Category_list> {

	private Context ctx;
	private ArrayList<Container_Sub_Category_list> datos;

	public Adaptador_Sub_Category_products(Context context, ArrayList<Container_Sub_Category_list> datos) {
		super(context, R.layout.style_category_products, datos);
		this.ctx = context;
		this.datos = datos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Typeface tipografia;

		if (convertView == null) {
			tipografia = Typeface.createFromAsset(ctx.getAssets(), "Nexa Bold.otf");
			holder = new ViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(R.layout.style_sub_category_products, null);
			holder.Name_Cat = (TextView) convertView.findViewById(R.id.txt_cat_name);
			holder.Name_Cat.setTypeface(tipografia);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Runs for new and recycled rows alike, replacing whatever name the reused row showed.
		holder.Name_Cat.setText(datos.get(position).Get_NameSCat());

		return convertView;
	}

	static class ViewHolder {
		TextView Name_Cat;
	}

}
