/*
 * Shows a grid whose cells come from R.array.dashboard_entries and opens the entry the user picks.
 * onCreate takes the column count from R.integer.dashboard_columns and binds EntryAdapter. Each
 * EntryHolder passes its adapter position to openEntry, which starts one of the four player
 * activities or, for positions past them, runs the store intent. Labels, ICONS and PLAYERS are
 * matched by position, so their orders must agree.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The start screen: a grid with the four audio players and the store link.
 */
public class DashboardActivity extends Activity {
    /**
     * Grid positions 0 to 3, in the order the labels and icons list them.
     */
    private static final Class<?>[] PLAYERS = {
            Audioplayer_1597347336_142d1b3fa6.class,
            Audioplayer_1597347672_c856a0395b.class,
            Audioplayer_1597348243_67630ffcca.class,
            Audioplayer_1597348433_d45619b855.class};
    /**
     * Holds one more icon than PLAYERS has classes, the fifth being the store entry's, so the
     * labels array can hold at most five entries before onBindViewHolder runs past ICONS.
     */
    private static final int[] ICONS = {
            R.drawable.entry_player_1, R.drawable.entry_player_2, R.drawable.entry_player_3,
            R.drawable.entry_player_4, R.drawable.entry_store};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
        grid.setAdapter(new EntryAdapter(getResources().getStringArray(R.array.dashboard_entries)));
    }

    void openEntry(int position) {
        // Any position from PLAYERS.length up opens the store; position 4, for example, runs
        // Googleplay_1598281057_4ca79a47e7.runIntent with this activity.
        if (position < PLAYERS.length) {
            startActivity(new Intent(this, PLAYERS[position]));
        } else {
            new Googleplay_1598281057_4ca79a47e7().runIntent(this);
        }
    }

    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        private final String[] labels;

        EntryAdapter(String[] labels) {
            this.labels = labels;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            holder.label.setText(labels[position]);
            holder.icon.setImageResource(ICONS[position]);
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }
    }

    private final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView label;

        EntryHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            label = (TextView) view.findViewById(R.id.label);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            openEntry(getAdapterPosition());
        }
    }
}
