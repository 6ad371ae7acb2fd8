package ca.melvevex.tracker_all_lite;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTracksFragment extends ListFragment {

	private MyTracksDbAdapter mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new MyTracksDbAdapter(getActivity());
		mDbHelper.open();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs the list view, so it is set here and not in onCreate.
		setEmptyText("No tracks yet. Add one with the star in Track Bus.");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so tracks added or removed elsewhere show.
		fillList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
		mDbHelper = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) l.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), ArrivalInfoRS.class);
		intent.putExtra("BUNDLETYPE", "DB");
		intent.putExtra("DBROW", ((Long) item.get("_id")).longValue());
		startActivity(intent);
	}

	// One row per MYTRACK track: the alias, else the title (empty for stop-number tracks, which
	// then show the stop title), with the agency title beneath.
	private void fillList() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Cursor cursor = mDbHelper.fetchAllTracks();
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndexOrThrow("alias"));
			if (name == null || name.length() == 0) {
				name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			}
			if (name == null || name.length() == 0) {
				name = cursor.getString(cursor.getColumnIndexOrThrow("stop_title"));
			}
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			row.put("name", name);
			row.put("agency", cursor.getString(cursor.getColumnIndexOrThrow("agency_title")));
			rows.add(row);
		}
		cursor.close();

		setListAdapter(new SimpleAdapter(getActivity(), rows,
				android.R.layout.simple_list_item_2,
				new String[] { "name", "agency" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
