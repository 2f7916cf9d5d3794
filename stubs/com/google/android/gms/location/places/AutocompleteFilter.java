// Stand-in for the old Google Play services AutocompleteFilter. Geocoder can't search by place
// type, so the stand-in search screen doesn't use the type filter.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    public static final class Builder {
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
