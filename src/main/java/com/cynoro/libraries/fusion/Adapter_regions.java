/*
 * Shows one switch per region, labeled with the region's name, or an error text in place of the
 * switch when the entry's error flag is set. Rows are recycled through a ViewHolder stored in the
 * view's tag. The typeface is loaded from assets only for newly inflated rows.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.cynoro.fusion.R;

import java.util.ArrayList;

public class Adapter_regions extends ArrayAdapter<Container_Regions> {

    private Context ctx;
    private ArrayList<Container_Regions> datos;

    static class ViewHolder {
        /**
         * Only its text and visibility are set here; its checked state is not touched, so a
         * recycled row keeps the state it last had.
         */
        Switch swRegion;
        TextView error;
    }

    public Adapter_regions(Context ctx, ArrayList<Container_Regions> datos)
    {
        super(ctx, R.layout.switch_regions,datos);
        this.ctx  = ctx;
        this.datos = datos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder region;
        View vista = convertView;
        if(vista == null)
        {
            region = new ViewHolder();
            Typeface myTypeface = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.tipografia));
            LayoutInflater layoutInflater = LayoutInflater.from(ctx);
            vista = layoutInflater.inflate(R.layout.switch_regions, null);

            region.swRegion = (Switch)vista.findViewById(R.id.switchRegion);
            region.swRegion.setTypeface(myTypeface);

            region.error = (TextView)vista.findViewById(R.id.error);
            region.error.setTypeface(myTypeface);

            vista.setTag(region);
        }else{
            region = (ViewHolder) vista.getTag();
        }

        // Both branches set visibility, since a recycled row keeps what it last showed.
        if(datos.get(position).getError() == false)
        {
           region.swRegion.setText(datos.get(position).getName());
           region.swRegion.setVisibility(View.VISIBLE);
           region.error.setVisibility(View.GONE);
        }
        else
        {
            region.swRegion.setVisibility(View.GONE);
            region.error.setVisibility(View.VISIBLE);
        }
        return vista;
    }
}
