/*
 * Shows a list of tab labels and tracks which one is selected. onBindViewHolder gives the selected
 * tab dark text and a primary-coloured underline, and gives the others grey text and no underline.
 * Tapping another tab calls setCurrent, which rebinds every row, then reports the new index to the
 * optional Callback.
 */
package hpl.kivii.choosefile.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hpl.kivii.choosefile.R;

import java.util.List;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    private final Context context;

    private final List<String> tabs;

    private final Callback callback;

    /**
     * Selected index, starting at 0, so the first tab is highlighted until setCurrent is called.
     */
    private int current;

    public TabAdapter(Context context, List<String> tabs, Callback callback) {
        this.context = context;
        this.tabs = tabs;
        this.callback = callback;
    }

    /**
     * Rebinds every row, not just the old and new tabs, and never calls the Callback; only taps
     * do.
     */
    public void setCurrent(int current) {
        this.current = current;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TabViewHolder(LayoutInflater.from(context).inflate(R.layout.item_tab_gw,
            parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TabViewHolder holder, final int pos) {
        holder.tvTab.setText(tabs.get(pos));
        if (current == pos) {
            holder.tvTab.setTextColor(context.getResources().getColor(R.color.colorTextDark));
            holder.vLine.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.tvTab.setTextColor(context.getResources().getColor(R.color.colorTextGray));
            // A colour of 0 is fully transparent, which hides the underline of unselected tabs.
            holder.vLine.setBackgroundColor(0);
        }
        holder.tvTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected tab does nothing; with current 1, tapping pos 2 sets
                // current to 2, rebinds all rows, then calls onChange(2).
                if (pos != current) {
                    setCurrent(pos);
                    // The callback may be null, and the selection still changes without notice.
                    if (callback != null) {
                        callback.onChange(current);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    public int getCurrent() {
        return current;
    }

    public interface Callback {
        void onChange(int current);
    }

    public static class TabViewHolder extends RecyclerView.ViewHolder {

        TextView tvTab;

        View vLine;

        public TabViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTab = itemView.findViewById(R.id.tv_tab);
            vLine = itemView.findViewById(R.id.v_line);
        }
    }
}
