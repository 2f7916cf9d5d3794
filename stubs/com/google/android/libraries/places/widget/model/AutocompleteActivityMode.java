// Stand-in for the Places SDK's AutocompleteActivityMode (how the autocomplete screen is shown).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
