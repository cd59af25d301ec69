// Stand-in for the country picker library: countries from java.util.Locale, one placeholder flag, a plain list dialog.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.chess.online.boardfree.R;
import com.mukesh.countrypicker.listeners.OnCountryPickerListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builds the country list from Locale once; the dialog is a plain list of names and reports the
 * tapped row by its position in that sorted list.
 */
public class CountryPicker {
    private static List<Country> countries;

    private final OnCountryPickerListener listener;

    private CountryPicker(OnCountryPickerListener listener) {
        this.listener = listener;
    }

    /** All ISO countries, sorted by English name. */
    private static List<Country> countries() {
        if (countries == null) {
            countries = new ArrayList<>();
            for (String code : Locale.getISOCountries()) {
                String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
                // Every country gets the same placeholder flag, unlike the library, which has a
                // flag for each country.
                countries.add(new Country(code, name, R.drawable.ic_flag));
            }
            countries.sort(Comparator.comparing(Country::getName));
        }
        return countries;
    }

    /** The country with this ISO code (any case), or null. */
    public Country getCountryByISO(String iso) {
        for (Country country : countries()) {
            if (country.getCode().equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    /** The default locale's country, or null when it has none. */
    public Country getCountryFromSIM() {
        // Reads the default locale, unlike the library, which reads the SIM card's country.
        String code = Locale.getDefault().getCountry();
        return code.isEmpty() ? null : getCountryByISO(code);
    }

    /** A dialog listing the country names; a tap reports the country and closes it. */
    public void showDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        ListView listView = new ListView(activity);
        List<String> names = new ArrayList<>();
        for (Country country : countries()) {
            names.add(country.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onSelectCountry(countries().get(position));
            }
            dialog.dismiss();
        });
        dialog.setContentView(listView);
        dialog.show();
    }

    public static class Builder {
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            return new CountryPicker(listener);
        }
    }
}
