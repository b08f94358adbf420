/*
 * Shows each contenido_vista_inicio_calendario as a row holding only its category name. getView
 * inflates inicio_calendario_lista_estilo only when no row is offered for reuse. The title view
 * and its typeface are set up once there and kept in the ViewHolder tag.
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

public class AdaptadorContenidoInicioCalendario extends ArrayAdapter<contenido_vista_inicio_calendario> {

	private Context context;
	private ArrayList<contenido_vista_inicio_calendario> contenedor;

	public AdaptadorContenidoInicioCalendario(Context context, ArrayList<contenido_vista_inicio_calendario> contenedor) {
		super(context, R.layout.calendario_lista_estilo, contenedor);
		this.context = context;
		this.contenedor = contenedor;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Typeface tipografia;
		LayoutInflater inflater;

		if (convertView == null) {
			holder = new ViewHolder();
			inflater = LayoutInflater.from(context);
			tipografia = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.tipografia));
			convertView = inflater.inflate(R.layout.inicio_calendario_lista_estilo, null);

			holder.txtTittle = (TextView) convertView.findViewById(R.id.txtTitulo);
			holder.txtTittle.setTypeface(tipografia);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Runs on every bind, new or reused, so a recycled row shows the current item's name.
		holder.txtTittle.setText(contenedor.get(position).getCatName());

		return convertView;
	}

	static class ViewHolder {
		TextView txtTittle;
	}

}
