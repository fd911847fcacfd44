/*
 * Shows a 27-row letter index (A to Z, then #) beside the contacts list and converts touch heights
 * on it to row numbers. onCreateView measures the index list, splits its height into 27 bands,
 * records each band's starting offset in a TreeMap and hands that map and the height to
 * IndexTouchListener. setList supplies the contacts ListView and each letter's first row, and
 * floorValue resolves an offset through the map.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elvalio.mobiledialer.hellopak_46013.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ContactIndexFragment extends Fragment {
	ListView indexListView;
	ListView listView = null;
	LinearLayoutManager layoutManager = null;
	Map<String, Integer> indexMap = new HashMap<>();
	int pendingPosition = 0;

	// The contacts tab hands on its list and the first row of each letter
	public void setList(ListView listView, Map<String, Integer> indexMap) {
		this.listView = listView;
		this.indexMap = indexMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.index_layout, container, false);
		indexListView = (ListView) v.findViewById(R.id.lvIndex);
		IndexAdapter indexAdapter = new IndexAdapter(getActivity(), null);
		indexListView.setAdapter(indexAdapter);
		// Measured with no size limit, since no layout has run yet while the view is being
		// created.
		indexListView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));
		int height = indexListView.getMeasuredHeight();

		TreeMap<Double, Integer> heightIndexMap = new TreeMap<>();
		// Integer division happens before widening, so a height of 540 gives 20.0 and a height of
		// 100 gives 3.0, dropping the remainder.
		double unitHeight = height / 27;
		double rollingHeight = 0;
		int rollingIndex = 0;

		// For a height of 540 this stores 0→0, 19.9→null, 20→1, 39.9→null, 40→2 and so on, so each
		// band maps to its row and each null marker sits just below the next band's start.
		while (rollingHeight <= height) {
			heightIndexMap.put(rollingHeight, rollingIndex);
			rollingHeight += unitHeight;
			heightIndexMap.put(rollingHeight - .1, null);
			rollingIndex++;
		}

		indexListView.setOnTouchListener(new IndexTouchListener(this, height, heightIndexMap));


		return v;
	}

	// Value of the nearest key at or below the given one; a null marker falls back to the next lower entry
	static Object floorValue(TreeMap map, Object key) {
		// With the map above, 25 returns 1 from the 20 entry, and 39.95 lands on the 39.9 marker,
		// so the lower 20 entry again gives 1.
		Map.Entry entry = map.floorEntry(key);
		if (entry != null && entry.getValue() == null) {
			entry = map.lowerEntry(entry.getKey());
		}
		return entry == null ? null : entry.getValue();
	}

	class IndexAdapter extends BaseAdapter {

		LayoutInflater inflater;
		private String[] array = new String[27];

		IndexAdapter(Context context, IndexTouchListener indexTouchListener) {
			for (int i = 0; i < 26; i++) {
				array[i] = Character.toString((char) (65 + i));
			}
			array[26] = "#";

			// The context must be an Activity, as it is cast to one for its inflater.
			inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public int getCount() {
			return 27;
		}

		@Override
		public Object getItem(int position) {
			return array[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.index_single_item, parent, false);
				holder = new ViewHolder();

				holder.label = (TextView) convertView.findViewById(R.id.tvPhoneBookIndex);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.label.setText(array[position]);

			return convertView;
		}

		class ViewHolder {
			TextView label;
		}
	}
}
