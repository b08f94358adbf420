/*
 * Builds a news row from each contenido_noticias_vista with its title, body and date. Each getView
 * call inflates a fresh noticias_estilo_lista row, ignoring convertView, so no view is reused. The
 * list is stored raw and read as contenido_noticias_vista, so another item type fails with a
 * ClassCastException at bind time.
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

public class AdaptadorContenidoNoticias extends ArrayAdapter {

    private Context context;
    private ArrayList<contenido_noticias_vista> contenedor;

    public AdaptadorContenidoNoticias(Context context, ArrayList contenedor) {
        super(context, R.layout.calendario_lista_estilo, contenedor);
        this.context = context;
        this.contenedor = contenedor;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(R.layout.noticias_estilo_lista, null);

        TextView txtTitutlo = (TextView) item.findViewById(R.id.txtTitulo);
        TextView txtDetalles = (TextView) item.findViewById(R.id.txtNoticiaBody);
        TextView txtDate = (TextView) item.findViewById(R.id.txtdate);

        // Two asset fonts are loaded per call: the bold one for title and date, the light one for
        // the body text.
        Typeface tipografiaCabeza = Typeface.createFromAsset(context.getAssets(), "Nexa Bold.otf");
        Typeface tipografiaCuerpo = Typeface.createFromAsset(context.getAssets(), "Nexa Light.otf");

        txtTitutlo.setTypeface(tipografiaCabeza);
        txtDetalles.setTypeface(tipografiaCuerpo);
        txtDate.setTypeface(tipografiaCabeza);

        txtTitutlo.setText(contenedor.get(position).getTitulo());
        txtDetalles.setText(contenedor.get(position).getDetalles());
        txtDate.setText(contenedor.get(position).getFechaCategoria());

        return (item);

    }

}
