/*
 * Shows each store category's name in a list row, reusing inflated rows through a ViewHolder kept
 * in the view's tag.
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

public class Adapter_category_store extends ArrayAdapter<Container_category_store> {

    private Context ctx;
    private ArrayList<Container_category_store> datos;

    static class ViewHolder {
        TextView name;
    }

    public Adapter_category_store(Context ctx, ArrayList<Container_category_store> datos)
    {
        super(ctx, R.layout.fragmen_category_store,datos);
        this.ctx  = ctx;
        this.datos = datos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder category;
        View vista = convertView;
        // Only a new row is inflated and has the title typeface loaded from assets; a recycled row
        // keeps both.
        if(vista == null)
        {
            category = new ViewHolder();
            Typeface myTypeface = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.title));
            LayoutInflater layoutInflater = LayoutInflater.from(ctx);
            vista = layoutInflater.inflate(R.layout.fragmen_category_store, null);

            category.name = (TextView)vista.findViewById(R.id.name);
            category.name.setTypeface(myTypeface);
            vista.setTag(category);
        }else{
            category = (ViewHolder) vista.getTag();
        }
        // Set on every call, because a recycled row still shows the name of the entry it last
        // displayed.
        category.name.setText(datos.get(position).getName());
        return vista;
    }
}
