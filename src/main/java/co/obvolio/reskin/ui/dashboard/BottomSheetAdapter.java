/*
 * Shows a fixed array of strings as one-line rows in a RecyclerView and forwards taps to an
 * optional listener.
 */
package co.obvolio.reskin.ui.dashboard;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the dashboard's period bottom sheet; a tap reports the row's position to the listener.
 */
public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(int position);
    }

    /**
     * The caller's array is kept as given, so getItemCount and the rows follow its length and
     * contents.
     */
    private final String[] mItems;
    private final ItemListener mListener;

    public BottomSheetAdapter(String[] items, ItemListener listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 supplies the TextView that ViewHolder finds by its text1 id.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.text.setText(mItems[position]);
        // A new click listener replaces the old one on every bind, since holders are reused across
        // positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // getAdapterPosition is read at tap time instead of the bound position, so the
                    // index stays right after items shift; it can be RecyclerView.NO_POSITION (-1)
                    // while the row is being removed.
                    mListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
