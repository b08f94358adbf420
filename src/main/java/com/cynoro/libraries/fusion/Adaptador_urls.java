/*
 * Shows each title and link pair as a lista_url row, with the title in a bold face and the link in
 * a light one.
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

public class Adaptador_urls extends ArrayAdapter<contenido_urls> {
	private Context ctx;
	private ArrayList<contenido_urls> datos;

	public Adaptador_urls(Context context, ArrayList<contenido_urls> datos) {
		super(context, R.layout.lista_url, datos);
		ctx = context;
		this.datos = datos;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		// Every call loads both fonts from assets and inflates a fresh row without using
		// convertView, so no view or typeface carries over between binds.
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "Nexa Bold.otf");
		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View item = inflater.inflate(R.layout.lista_url, null);		
		
		TextView txtTitulo = (TextView) item.findViewById(R.id.TextoGrande);
		txtTitulo.setTypeface(tf);
		txtTitulo.setText(datos.get(position).getTitulo());

		Typeface tf2 = Typeface.createFromAsset(ctx.getAssets(), "Nexa Light.otf");
		TextView txtUrl = (TextView) item.findViewById(R.id.TextoChico);
		txtUrl.setTypeface(tf2);
		txtUrl.setText(datos.get(position).getLink());
		return item;
	}
	
	
}
