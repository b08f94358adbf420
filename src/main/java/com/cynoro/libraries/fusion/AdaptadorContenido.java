/*
 * Builds a calendar list row from each contenido_vista: a category image scaled to 120 by 92
 * pixels, plus a title and details text in the Nexa Light asset font. It ignores convertView, so
 * every call inflates a new row and loads the typeface again. The raw ArrayAdapter type lets any
 * list in, but getView reads items as contenido_vista.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynoro.fusion.R;

import java.util.ArrayList;

public class AdaptadorContenido extends ArrayAdapter {

	private Context context;
	private ArrayList<contenido_vista> contenedor;

	public AdaptadorContenido(Context context, ArrayList contenedor) {
		super(context, R.layout.calendario_lista_estilo, contenedor);
		this.context = context;
		this.contenedor = contenedor;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View item = inflater.inflate(R.layout.calendario_lista_estilo, null);
		Bitmap bitmap;
		ImageView imgCategoria = (ImageView) item.findViewById(R.id.imgCategoria);

		// If scaling throws, for example because the item has no image, the row shows no picture
		// instead of failing.
		try {
			bitmap = Bitmap.createScaledBitmap(contenedor.get(position).getImagenCategoria(), 120, 92, true);
		} catch (Exception e) {
			bitmap = null;
		}

		imgCategoria.setImageBitmap(bitmap);

		TextView txtTitulo = (TextView) item.findViewById(R.id.txtTitulo);
		TextView txtDetalles = (TextView) item.findViewById(R.id.txtDetalles);

		Typeface tipografia = Typeface.createFromAsset(context.getAssets(), "Nexa Light.otf");
		txtTitulo.setTypeface(tipografia);
		txtDetalles.setTypeface(tipografia);

		txtTitulo.setText(contenedor.get(position).getTitulo());
		txtDetalles.setText(contenedor.get(position).getDetalles());

		return (item);

	}

}
