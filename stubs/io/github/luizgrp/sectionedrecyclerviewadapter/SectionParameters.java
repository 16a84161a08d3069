// Stand-in for SectionedRecyclerViewAdapter's SectionParameters (io.github.luizgrp): whether a
// Section has a header. Its views always come from the Section's get...View methods.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public class SectionParameters {
    final boolean hasHeader;

    private SectionParameters(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean hasHeader;

        public Builder itemViewWillBeProvided() {
            return this;
        }

        public Builder headerViewWillBeProvided() {
            hasHeader = true;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(hasHeader);
        }
    }
}
