// Stand-in for SectionedRecyclerViewAdapter's Section (io.github.luizgrp): an optional header and
// a run of items, whose views, holders and bindings the subclass gives.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    final boolean hasHeader;

    public Section(SectionParameters parameters) {
        hasHeader = parameters.hasHeader;
    }

    public abstract int getContentItemsTotal();

    public abstract View getItemView(ViewGroup parent);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public View getHeaderView(ViewGroup parent) {
        throw new UnsupportedOperationException("This section has no header view");
    }

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("This section has no header view");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * Counts only the header and content here, while the library's count also drops hidden
     * sections and covers footers and loading, failed and empty states.
     */
    int getSectionItemsTotal() {
        return (hasHeader ? 1 : 0) + getContentItemsTotal();
    }
}
