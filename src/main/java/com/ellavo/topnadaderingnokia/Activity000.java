/*
 * Builds a plain list screen from the titles of the nine screens plus one store row, and sends a
 * tapped row either to the activity at the same index or to Market224864. The two arrays are read
 * in parallel, so their order ties each row to its screen.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher ("activity 000", the parent of every screen): one row per screen, which opens it,
 * and a last row that opens the app's store page.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** The screens, in the order of their rows, and their titles. */
    static final Class<?>[] SCREENS = {Audio265401.class, Audio265402.class, Audio265403.class,
            Audio265404.class, Audio265407.class, Audio265408.class, Audio265409.class, Audio265412.class,
            Audio265413.class};
    /**
     * Must keep the same length and order as SCREENS, since row i shows TITLES[i] and opens
     * SCREENS[i].
     */
    static final int[] TITLES = {R.string.Audio265401_activity_title, R.string.Audio265402_activity_title,
            R.string.Audio265403_activity_title, R.string.Audio265404_activity_title,
            R.string.Audio265407_activity_title, R.string.Audio265408_activity_title,
            R.string.Audio265409_activity_title, R.string.Audio265412_activity_title,
            R.string.Audio265413_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        for (int title : TITLES)
            rows.add(getString(title));
        // Appended after the titles, so its position equals SCREENS.length, which onItemClick
        // sends to the store.
        rows.add(getString(R.string.Market224864_title));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 8 open the screens; with nine screens, position 9 is the store row.
        if (position < SCREENS.length)
            startActivity(new Intent(this, SCREENS[position]));
        else
            new Market224864().runIntent(this);
    }
}
