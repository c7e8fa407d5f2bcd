/*
 * Supplies theme swatches to a grid, with one cell per entry in ThemeFactory's theme map, each
 * painted with that theme's two colors. Grid positions start at 0 while theme keys start at 1, so
 * the adapter looks up position + 1. This requires the keys to run from 1 to the map size.
 */
package com.dorvobex.android.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.android.theme.ThemeFactory;

import java.util.HashMap;

public class ThemePickerAdapter extends BaseAdapter {

	private HashMap<Integer, ThemeOption> themes = null;
	private Context context = null;
	private int backgroundColor;

	public ThemePickerAdapter(Context context) {
		this.context = context;
		themes = ThemeFactory.getThemes();
	}

	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is just its position; the theme is found as position + 1.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		ViewHolder viewHolder;

		// Inflates a cell only when no recycled view is passed in; a reused cell is repainted
		// below.
		if (null == view) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.fragment_theme_item, null);

			viewHolder = new ViewHolder();

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The stored colors are resource ids and are resolved through resources; position 0 shows
		// theme 1.
		view.findViewById(R.id.color1).setBackgroundColor(context.getResources().getColor(themes.get(position + 1).getColor1()));
		view.findViewById(R.id.color2).setBackgroundColor(context.getResources().getColor(themes.get(position + 1).getColor2()));

		return view;
	}

	private class ViewHolder {
		public TextView textView;
		public String color;
	}
}
