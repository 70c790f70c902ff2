package meteor.test.and.grade.internet.connection.speed.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.performance.AppPerformance;

/**
 * The strip of chosen apps under the speed test: each app's icon and name with its rating
 * against the latest result, and, for an item that is not an app, a "+" tile to choose more.
 * While the choice has changed since that result (the refresh state), the ratings are hidden.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    /** Told of a tap on an app, with the views of its icon and name. */
    public interface OnItemClickListener {
        void onItemClick(View iconView, View nameView, int position);
    }

    /** Told of a tap on the "+" tile. */
    public interface OnAddMoreListener {
        void onAddMore();
    }

    /**
     * Any item that is not an AppPerformance is shown as the "+" tile.
     */
    private final List<Object> items;
    private final int rowLayout;
    private final Context context;
    private final int screenWidth;
    private OnItemClickListener itemClickListener;
    private OnAddMoreListener addMoreListener;
    private TestResult latestResult;
    private boolean refreshing;

    public AppListAdapter(List<Object> items, int rowLayout, Context context, int screenWidth) {
        this.items = items;
        this.rowLayout = rowLayout;
        this.context = context;
        this.screenWidth = screenWidth;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnAddMoreListener(OnAddMoreListener listener) {
        addMoreListener = listener;
    }

    public void setLatestResult(TestResult result) {
        latestResult = result;
        notifyDataSetChanged();
    }

    public void showRefreshState() {
        // Does not redraw; the ratings disappear at the next updateRefreshState or rebind.
        refreshing = true;
    }

    /** Shows the rows in the current refresh state. */
    public void updateRefreshState() {
        notifyDataSetChanged();
    }

    public void hideRefreshState() {
        refreshing = false;
        notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        // Three and a half tiles fit across, so the strip shows that it scrolls.
        row.getLayoutParams().width = (int) (screenWidth / 3.5f);
        return new AppViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof AppPerformance) {
            AppPerformance app = (AppPerformance) item;
            holder.icon.setImageResource(app.getIconResId(context));
            holder.name.setText(app.getName());
            // INVISIBLE rather than GONE, so a tile keeps its size whether or not it shows a
            // rating.
            boolean rated = latestResult != null && !refreshing;
            holder.rating.setVisibility(rated ? View.VISIBLE : View.INVISIBLE);
            if (rated) {
                holder.rating.setPerformance(app.rate(latestResult));
            }
            // Listeners are set on every bind because a holder can be reused for both an app and
            // the "+" tile.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Uses the holder's current position, not the one it was bound at, which
                        // may be stale after a change.
                        itemClickListener.onItemClick(holder.icon, holder.name, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            holder.icon.setImageResource(R.drawable.add_app);
            holder.name.setText(R.string.add_more);
            // Hides a rating left over from an app row that reused this holder.
            holder.rating.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addMoreListener != null) {
                        addMoreListener.onAddMore();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final CircularTextView rating;

        AppViewHolder(View row) {
            super(row);
            icon = (ImageView) row.findViewById(R.id.ivAppIcon);
            name = (TextView) row.findViewById(R.id.tvAppName);
            rating = (CircularTextView) row.findViewById(R.id.ctvAppRating);
        }
    }
}
