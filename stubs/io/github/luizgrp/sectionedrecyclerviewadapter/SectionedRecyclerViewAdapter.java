// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp): a RecyclerView adapter laying
// out each section's header and items in turn, and mapping adapter positions back to them.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Section> sections = new ArrayList<>();
    // View types are 2 * a number given to each section when added (+1 for its items), so the
    // holders RecyclerView keeps always come back to the section that made them.
    private final Map<Section, Integer> sectionNumbers = new HashMap<>();
    private final Map<Integer, Section> sectionsByNumber = new HashMap<>();
    private int nextNumber = 0;

    /**
     * Returns nothing here, while the library's addSection returns the generated key that the
     * section is stored under.
     */
    public void addSection(Section section) {
        sections.add(section);
        sectionNumbers.put(section, nextNumber);
        sectionsByNumber.put(nextNumber, section);
        nextNumber++;
    }

    public void removeSection(Section section) {
        sections.remove(section);
        Integer number = sectionNumbers.remove(section);
        if (number != null) {
            sectionsByNumber.remove(number);
        }
    }

    public Section getSection(int index) {
        return sections.get(index);
    }

    public int getSectionCount() {
        return sections.size();
    }

    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : sections) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return section;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    // The item's index within its section; -1 for a header.
    public int getPositionInSection(int position) {
        int start = 0;
        for (Section section : sections) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return position - start - (section.hasHeader ? 1 : 0);
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * Every section counts here, while the library leaves out sections that are not visible.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return 2 * sectionNumbers.get(getSectionForPosition(position)) + (getPositionInSection(position) < 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sectionsByNumber.get(viewType / 2);
        if (viewType % 2 == 0) {
            return section.getHeaderViewHolder(section.getHeaderView(parent));
        }
        return section.getItemViewHolder(section.getItemView(parent));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        int positionInSection = getPositionInSection(position);
        if (positionInSection < 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, positionInSection);
        }
    }
}
