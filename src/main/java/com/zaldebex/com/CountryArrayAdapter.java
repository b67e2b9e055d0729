package com.zaldebex.com;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import shared.MobileVoip.ConfigurationControl;

/**
 * Country list for the country dialogs: each row (a TextView layout) shows the name and the calling code.
 * getItem returns the Country instances of the given list, so callers can compare them with ==.
 */
public class CountryArrayAdapter extends ArrayAdapter<ConfigurationControl.Country>
{
	public CountryArrayAdapter(Context context, int textViewResourceId, ArrayList<ConfigurationControl.Country> countries)
	{
		super(context, textViewResourceId, countries);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The closed spinner and its drop-down rows get the same text.
		return setCountryText(super.getView(position, convertView, parent), getItem(position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return setCountryText(super.getDropDownView(position, convertView, parent), getItem(position));
	}

	/**
	 * The row layout must be a bare TextView, as the cast requires. A null item keeps the base
	 * adapter's text. For example, Name "Chile" with Prefix 56 shows "Chile  +56", with two
	 * spaces.
	 */
	private View setCountryText(View view, ConfigurationControl.Country country)
	{
		if (country != null)
			((TextView) view).setText(country.Name + "  +" + country.Prefix);
		return view;
	}
}
