/*
 * Binds branch entities to item_branch rows, showing name and address. The list is kept as given
 * and read on each bind and count. Clicks go to an AdapterView.OnItemClickListener set after
 * construction. It receives the row's current adapter position and the branch id, with a null
 * parent.
 */
package ru.jalnezo.simedpatientcommon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

/** Rows of branch name and address; a tap reports the row's position and branch id. */
public class BranchesRVAdapter extends RecyclerView.Adapter<BranchesRVAdapter.Holder> {
    private final Context context;
    private final List<BranchDataModel> branches;
    /**
     * Optional; with none set, taps do nothing.
     */
    private AdapterView.OnItemClickListener listener;

    public BranchesRVAdapter(Context context, List<BranchDataModel> branches) {
        this.context = context;
        this.branches = branches;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_branch, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        BranchDataModel branch = branches.get(position);
        holder.name.setText(branch.name);
        holder.address.setText(branch.address);
        // The position is read at click time, not taken from the bind, so it stays right after
        // items move. The id passed is the branch's branchId.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onItemClick(null, v, holder.getBindingAdapterPosition(), branch.branchId);
        });
    }

    @Override
    public int getItemCount() {
        return branches.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.branch_name);
            address = view.findViewById(R.id.branch_address);
        }
    }
}
