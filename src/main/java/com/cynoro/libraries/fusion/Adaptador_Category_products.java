/*
 * Shows each Container_Category_list as a product category row with its image and name. getView
 * inflates style_category_products only when no row is offered for reuse, sets the Nexa Bold
 * typeface on the name there, and keeps the image and text views in a ViewHolder tag. Each bind
 * then sets both from the item at that position.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynoro.fusion.R;

import java.util.ArrayList;

public class Adaptador_Category_products extends ArrayAdapter<Container_Category_list> {

	private Context ctx;
	private ArrayList<Container_Category_list> datos;

	public Adaptador_Category_products(Context context, ArrayList<Container_Category_list> datos) {
		super(context, R.layout.lista_url, datos);
		this.ctx = context;
		this.datos = datos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Typeface tipografia;

		if (convertView == null) {
			tipografia = Typeface.createFromAsset(ctx.getAssets(), "Nexa Bold.otf");
			holder = new ViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(R.layout.style_category_products, null);
			holder.Img_Cat = (ImageView) convertView.findViewById(R.id.img_Cat);
			holder.txt_Cat = (TextView) convertView.findViewById(R.id.txt_Cat);
			holder.txt_Cat.setTypeface(tipografia);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txt_Cat.setText(datos.get(position).Get_NameCat());
		// Both values are reset on every bind, so a recycled row cannot keep the previous
		// category's picture.
		holder.Img_Cat.setImageBitmap(datos.get(position).Get_ImgCat());

		return convertView;
	}

	static class ViewHolder {
		ImageView Img_Cat;
		TextView txt_Cat;
	}

}
