/*
 * Shows each location's text in one TextView per row, using the typeface named by the tipografia
 * string resource.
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

public class Adapter_Locations extends ArrayAdapter<container_locations>{
	
	
	private Context ctx;
	private ArrayList<container_locations> datos;
	static class ViewHolder {
		TextView text;
	}
	
	public Adapter_Locations(Context ctx, ArrayList<container_locations> lista ) {
		super(ctx, R.layout.locations_layout, lista);		
		this.ctx =ctx;
		this.datos = lista;
	}
	
	@SuppressWarnings("deprecation")
public View getView(int position, View ConvertView, ViewGroup arg0){
		
		
		View v =  ConvertView;
		ViewHolder holder;
		if(v == null){
			holder = new ViewHolder();
			
			// The typeface is loaded from assets only when a row is inflated. Recycled rows keep
			// it, so only the text is reset for each position.
			Typeface tipografia = Typeface.createFromAsset(ctx.getAssets(), ctx.getString(R.string.tipografia));

			
			LayoutInflater inflater = LayoutInflater.from(ctx);
			v = inflater.inflate(R.layout.locations_layout, null);
			
			holder.text = (TextView) v.findViewById(R.id.text);
			holder.text.setTypeface(tipografia);
			
			v.setTag(holder);
		}else {
			holder = (ViewHolder) v.getTag();
		}
		
		
		holder.text.setText(datos.get(position).getText());


		
		
		return v;
	}


}
