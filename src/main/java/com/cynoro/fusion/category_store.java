/*
 * Shows the active type-1 rows of TablaDatosCategory as a list sorted by name, and opens
 * Store_list for the row that is tapped. onCreate builds the views, loads the rows once through
 * getCategories, and gives the same list to both the adapter and the click handler, so a tapped
 * position indexes the row it shows. getCategories opens a readable database on each call and
 * closes the cursor and the database before it returns.
 */
package com.cynoro.fusion;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynoro.libraries.fusion.Adapter_category_store;
import com.cynoro.libraries.fusion.BDKure;
import com.cynoro.libraries.fusion.Container_category_store;

import java.util.ArrayList;

/**
 * The store categories (TablaDatosCategory rows of type 1, active ones, as MainKure stores them).
 * A tap opens Store_list with the category's "id" and "name".
 */
public class category_store extends AppCompatActivity {

    ListView listCategories;
    TextView Title, txtEmpty;
    ImageView back;
    ArrayList<Container_category_store> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_store);

        // The font file is named by a string resource and read from assets; only the title and the
        // empty text get it.
        Typeface tf = Typeface.createFromAsset(getAssets(), getString(R.string.tipografia));

        Title = (TextView) findViewById(R.id.txtTitle);
        Title.setTypeface(tf);
        txtEmpty = (TextView) findViewById(R.id.txtEmpty);
        txtEmpty.setTypeface(tf);
        listCategories = (ListView) findViewById(R.id.listCategories);
        back = (ImageView) findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Loaded once here; nothing in this class reloads the list when the screen comes back to
        // the front.
        categories = getCategories();
        if (categories.isEmpty()) {
            // Only made visible here, so the hidden state for a non-empty list comes from the
            // layout.
            txtEmpty.setVisibility(View.VISIBLE);
        }
        listCategories.setAdapter(new Adapter_category_store(this, categories));
        listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(category_store.this, Store_list.class);
                i.putExtra("id", categories.get(position).getId());
                i.putExtra("name", categories.get(position).getName());
                startActivity(i);
            }
        });
    }

    public ArrayList<Container_category_store> getCategories() {
        ArrayList<Container_category_store> list = new ArrayList<Container_category_store>();
        SQLiteDatabase db = new BDKure(this, null).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT ID, tittle FROM TablaDatosCategory WHERE type = 1 AND status = 1 ORDER BY tittle", null);
        // An empty result makes moveToFirst return false, so the list stays empty and onCreate
        // shows txtEmpty.
        if (c.moveToFirst()) {
            do {
                // Column 0 is ID and column 1 is tittle, in the order the SELECT names them.
                list.add(new Container_category_store(c.getString(0), c.getString(1)));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }
}
