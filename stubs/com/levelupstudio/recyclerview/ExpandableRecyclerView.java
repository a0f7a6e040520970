/*
 * Stand-in for LevelUp Studio's ExpandableRecyclerView, which cannot be had here (it is not served by any
 * repository): a small working replacement. A RecyclerView whose adapter lays out groups, each followed by its
 * children while the group is expanded. Members carry the obfuscated names the app calls.
 */
package com.levelupstudio.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class ExpandableRecyclerView extends RecyclerView {

    private ExpandableAdapter adapter;

    public ExpandableRecyclerView(Context context) {
        super(context);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpandableAdapter(ExpandableAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    /** Whether the list takes clicks: false while it is disabled. */
    public boolean a() {
        return isEnabled();
    }

    /** Expands the group at this group position. */
    public void a(int group) {
        if (adapter != null && adapter.expanded.add(group))
            adapter.notifyDataSetChanged();
    }

    /** Collapses the group at this group position. */
    public void b(int group) {
        if (adapter != null && adapter.expanded.remove(group))
            adapter.notifyDataSetChanged();
    }

    /** A row of the list, group or child. */
    public static class c_2 extends RecyclerView.ViewHolder {
        public c_2(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter of groups and their children: a() groups, a(g) children of group g; b(g) and a(g, c) their view
     * types; a(parent, type) makes a row, a(row, g) and a(row, g, c) bind it; c(g) is the group's id.
     */
    public abstract static class ExpandableAdapter extends RecyclerView.Adapter<c_2> {

        final Set<Integer> expanded = new HashSet<>();

        public abstract int a();

        public abstract int a(int group);

        public abstract long c(int group);

        protected abstract int b(int group);

        protected abstract int a(int group, int child);

        protected abstract c_2 a(ViewGroup parent, int viewType);

        protected abstract void a(c_2 holder, int group);

        protected abstract void a(c_2 holder, int group, int child);

        /** {group, child} of a list position; child is -1 for the group row itself. */
        private int[] locate(int position) {
            for (int g = 0; g < a(); g++) {
                if (position == 0)
                    return new int[]{g, -1};
                position--;
                int children = expanded.contains(g) ? a(g) : 0;
                if (position < children)
                    return new int[]{g, position};
                position -= children;
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (int g = 0; g < a(); g++)
                count += 1 + (expanded.contains(g) ? a(g) : 0);
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int[] at = locate(position);
            return at[1] < 0 ? b(at[0]) : a(at[0], at[1]);
        }

        @Override
        public c_2 onCreateViewHolder(ViewGroup parent, int viewType) {
            return a(parent, viewType);
        }

        @Override
        public void onBindViewHolder(c_2 holder, int position) {
            int[] at = locate(position);
            if (at[1] < 0)
                a(holder, at[0]);
            else
                a(holder, at[0], at[1]);
        }
    }
}
