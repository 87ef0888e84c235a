/*
 * Adapts balance report credit entries to RecyclerView rows, one row per entry, kept in a single
 * list that setCreditsData extends or rewrites page by page. Each row shows a readable title and
 * an icon derived from the entry's reference name, a formatted date and a signed amount.
 * getLoadedCount equals the offset at which a following page is appended.
 */
package app.credits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataAdapter.BalanceReportCreditEntryAdapter;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dating.tindoo.app.R;

/**
 * Rows of the credits history: one balance report entry each, filled page by page.
 */
public class ChatSessionHolder extends RecyclerView.Adapter<CreditsHistoryViewHolder>
{
    private final Context context;
    private final List<BalanceReportCreditEntry> entries = new ArrayList<>();

    public ChatSessionHolder(Context context, BalanceReportCreditEntry[] credits)
    {
        this.context = context;
        if (credits != null)
        {
            entries.addAll(Arrays.asList(credits));
        }
    }

    /**
     * Puts a page of entries in place from offset on. Offset 0 replaces the list, so a refresh
     * starts again from the top.
     */
    public void setCreditsData(BalanceReportCreditEntry[] credits, int offset)
    {
        // Clamps offset into 0..size: with 20 entries, offset 20 appends, offset 10 drops entries
        // 10 to 19 before adding, and offsets 35 or -3 become 20 and 0.
        int start = Math.max(0, Math.min(offset, entries.size()));
        // Clearing the subList view removes those entries from the backing list itself.
        entries.subList(start, entries.size()).clear();
        if (credits != null)
        {
            entries.addAll(Arrays.asList(credits));
        }
        notifyDataSetChanged();
    }

    public int getLoadedCount()
    {
        return entries.size();
    }

    @Override
    public int getItemCount()
    {
        return entries.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are row positions, so an entry that moves in a rewrite gets a different id.
        return position;
    }

    @NonNull
    @Override
    public CreditsHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Falls back to the parent's context when the adapter was built with a null one.
        View view = LayoutInflater.from(context != null ? context : parent.getContext()).inflate(R.layout.credits_history_item, parent, false);
        return new CreditsHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CreditsHistoryViewHolder holder, int position)
    {
        BalanceReportCreditEntry entry = entries.get(position);
        // A null reference name becomes an empty key, which both the title and the icon lookup
        // then receive.
        String key = entry.getReferenceName() != null ? entry.getReferenceName() : "";
        // Each view is checked for null, so a layout lacking one of them still binds the rest.
        if (holder.title != null)
        {
            holder.title.setText(BalanceReportCreditEntryAdapter.getReadableKeyString(key));
        }
        if (holder.date != null)
        {
            // A missing date shows empty text; otherwise a medium date with a short time in the
            // default locale.
            holder.date.setText(entry.getDate() != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(entry.getDate()) : "");
        }
        if (holder.value != null)
        {
            // Positive amounts get an explicit plus sign; zero and negatives print as they are,
            // e.g. 5 gives "+5", -3 gives "-3", 0 gives "0".
            holder.value.setText(entry.getAmount() > 0 ? "+" + entry.getAmount() : String.valueOf(entry.getAmount()));
        }
        if (holder.icon != null)
        {
            holder.icon.setImageDrawable(BalanceReportCreditEntryAdapter.getEntryIconDrawable(key, null, 0));
        }
    }
}
