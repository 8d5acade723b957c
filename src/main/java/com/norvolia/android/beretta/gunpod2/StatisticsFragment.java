/*
 * Shows the current user's shot statistics: a total, counts and percentages per ammunition load
 * and per ammunition type, and a horizontal histogram of daily targets against hits. The
 * statistics can be narrowed to one shotgun picked from a context menu. Shotgun names and the set
 * of deleted shotguns are loaded in onCreateView. onViewCreated then wires the button, registers
 * the broadcast receiver, resets the selection to all shotguns and computes the first view.
 * updateStatistics runs again after every menu choice and every event broadcast, and
 * HistogramAdapter draws each day's bar scaled against the largest daily target count.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.devsmart.android.ui.HorizontalListView;
import com.norvolia.android.beretta.gunpod2.components.HistogramEntryView;
import com.norvolia.android.beretta.gunpod2.database.GunpodDatabase;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.util.ArrayList;
import java.util.Map;

import androidx.collection.LongSparseArray;

public class StatisticsFragment extends Fragment {

	/**
	 * Shotgun id to name, read in onCreateView; its keys also form the id list used when all
	 * shotguns are selected.
	 */
	private LongSparseArray<String> shotguns = null;
	/**
	 * Checked only for the presence of a key, to decide whether a menu entry is shown with the
	 * deleted-name format.
	 */
	private LongSparseArray<String> deletedShotguns = null;
	/**
	 * -1 means all shotguns; any other value is a single shotgun id taken from the chosen menu
	 * item.
	 */
	private long selectedShotgunId = -1;
	private ReloadReceiver statsReceiver = new ReloadReceiver();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).setSectionTitle(activity.getString(R.string.title_statistics), ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		shotguns = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance()
				.getUserId(), true);
		deletedShotguns = MainApplication.getInstance().getDbHelper().getDeletedShotgunNames(ShootingSession
				.getInstance().getUserId());
		
		return inflater.inflate(R.layout.fragment_statistics_main, container, false);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Determine the button
		if (v.getId() == R.id.buttonShotguns) {
			// Item id -1 is the "all shotguns" entry, so choosing it resets selectedShotgunId to
			// the all-shotguns value.
			menu.add(0, -1, 0, R.string.all_shotguns);
			for (int i = 0; i < shotguns.size(); i++) {
				if (deletedShotguns.get(shotguns.keyAt(i), null) == null) {
					// Shotgun ids are cast to int because menu item ids are ints;
					// onContextItemSelected reads them back as the selected id.
					menu.add(0, (int) shotguns.keyAt(i), 0, shotguns.valueAt(i));
				} else {
					// A shotgun found in deletedShotguns is still listed, but with its name
					// wrapped by the shotgun_deleted_fmt string.
					menu.add(0, (int) shotguns.keyAt(i), 0, 
							String.format(getResources().getString(R.string.shotgun_deleted_fmt), shotguns.valueAt(i)));
				}
			}
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The selection is stored before recomputing, so updateStatistics filters by the chosen
		// shotgun.
		selectedShotgunId = item.getItemId();
		((Button) getView().findViewById(R.id.buttonShotguns)).setText(item.getTitle());
		updateStatistics(getView());
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		registerForContextMenu(view.findViewById(R.id.buttonShotguns));
		view.findViewById(R.id.buttonShotguns).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.showContextMenu();
			}
		});
		// Registered here and unregistered in onDestroyView(); the two calls must stay paired. Each broadcast
		// of this action recomputes the statistics.
		getActivity().registerReceiver(statsReceiver, new IntentFilter("com.norvolia.android.beretta.gunpod2.event"));
		// Each new view starts with all shotguns selected, even if a shotgun was chosen before.
		selectedShotgunId = -1;
		updateStatistics(view);
	}
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(statsReceiver);
		super.onDestroyView();
	}
	
	private void updateStatistics(View view) {
		// Count shots
		int totalShots = MainApplication.getInstance().getDbHelper().countShots(ShootingSession.getInstance()
				.getUserId());
		
		// The overall shot count across all shotguns decides which layout is visible, so a chosen
		// shotgun with no shots still shows the statistics layout with zeros.
		if (totalShots > 0) {
			
			// Show required components
			getView().findViewById(R.id.layoutWithShots).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.layoutWithoutShots).setVisibility(View.INVISIBLE);
			
			((TextView) view.findViewById(R.id.textViewTotalShotsCount))
					.setText(String.valueOf(totalShots));
			
			ArrayList<Long> ids = new ArrayList<Long>();
			// A negative selection expands to every key in shotguns; otherwise only the single
			// chosen id is queried.
			if (selectedShotgunId < 0) {
				
				for (int i = 0; i < shotguns.size(); i++) {
					ids.add(shotguns.keyAt(i));
				}
			} else {
				ids.add(selectedShotgunId);
			}
			Map<String, Object> statistics = MainApplication.getInstance().getDbHelper().
					getShotStatistics(ShootingSession.getInstance()
					.getUserId(), ids);
			
			// totalShots is replaced by the filtered total, so all percentages below use it, e.g.
			// 4 load-1 shots out of 10 for the chosen shotgun pass (4, 10) even if the user has 40
			// shots overall.
			totalShots = (Integer) statistics.get("total_shots");
			SparseIntArray shotTypeCount = (SparseIntArray) statistics.get("type");
			// Loads use keys 1 to 4 with names from getAmmunitionLoads, and the fifth row uses key
			// 0 without a name; SparseIntArray.get returns 0 for a missing key, so absent
			// categories show 0.
			SparseIntArray shotLoadCount = (SparseIntArray) statistics.get("load");
			
			((TextView) view.findViewById(R.id.textViewShotLoadName1)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(1).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotLoadCount1)).setText(String.valueOf(
					shotLoadCount.get(1)));
			((TextView) view.findViewById(R.id.textViewShotLoadPercent1)).setText(MediaUtils.formatPercent(
					shotLoadCount.get(1), totalShots));
			
			((TextView) view.findViewById(R.id.textViewShotLoadName2)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(2).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotLoadCount2)).setText(String.valueOf(
					shotLoadCount.get(2)));
			((TextView) view.findViewById(R.id.textViewShotLoadPercent2)).setText(MediaUtils.formatPercent(
					shotLoadCount.get(2), totalShots));
			
			((TextView) view.findViewById(R.id.textViewShotLoadName3)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(3).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotLoadCount3)).setText(String.valueOf(
					shotLoadCount.get(3)));
			((TextView) view.findViewById(R.id.textViewShotLoadPercent3)).setText(MediaUtils.formatPercent(
					shotLoadCount.get(3), totalShots));

			((TextView) view.findViewById(R.id.textViewShotLoadName4)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(4).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotLoadCount4)).setText(String.valueOf(
					shotLoadCount.get(4)));
			((TextView) view.findViewById(R.id.textViewShotLoadPercent4)).setText(MediaUtils.formatPercent(
					shotLoadCount.get(4), totalShots));

			((TextView) view.findViewById(R.id.textViewShotLoadCount5)).setText(String.valueOf(
					shotLoadCount.get(0)));
			((TextView) view.findViewById(R.id.textViewShotLoadPercent5)).setText(MediaUtils.formatPercent(
					shotLoadCount.get(0), totalShots));
			
			((TextView) view.findViewById(R.id.textViewShotTypeName1)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(1).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotTypeCount1)).setText(String.valueOf(
					shotTypeCount.get(1)));
			((TextView) view.findViewById(R.id.textViewShotTypePercent1)).setText(MediaUtils.formatPercent(
					shotTypeCount.get(1), totalShots));

			((TextView) view.findViewById(R.id.textViewShotTypeName2)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(2).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotTypeCount2)).setText(String.valueOf(
					shotTypeCount.get(2)));
			((TextView) view.findViewById(R.id.textViewShotTypePercent2)).setText(MediaUtils.formatPercent(
					shotTypeCount.get(2), totalShots));

			((TextView) view.findViewById(R.id.textViewShotTypeName3)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(3).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotTypeCount3)).setText(String.valueOf(
					shotTypeCount.get(3)));
			((TextView) view.findViewById(R.id.textViewShotTypePercent3)).setText(MediaUtils.formatPercent(
					shotTypeCount.get(3), totalShots));

			((TextView) view.findViewById(R.id.textViewShotTypeName4)).setText(
					MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(4).getLocalizedName());
			((TextView) view.findViewById(R.id.textViewShotTypeCount4)).setText(String.valueOf(
					shotTypeCount.get(4)));
			((TextView) view.findViewById(R.id.textViewShotTypePercent4)).setText(MediaUtils.formatPercent(
					shotTypeCount.get(4), totalShots));

			((TextView) view.findViewById(R.id.textViewShotTypeCount5)).setText(String.valueOf(
					shotTypeCount.get(0)));
			((TextView) view.findViewById(R.id.textViewShotTypePercent5)).setText(MediaUtils.formatPercent(
					shotTypeCount.get(0), totalShots));
			
			// Update total count
			((TextView) view.findViewById(R.id.textViewTotalShotsCount))
					.setText(String.valueOf(totalShots));
			
			ArrayList<GunpodDatabase.DailyStats> dailyStats = 
					MainApplication.getInstance().getDbHelper().getDailyStats(ShootingSession
							.getInstance().getUserId(), ids);
			ArrayList<HistogramEntry> data = new ArrayList<HistogramEntry>();
			// max is the largest daily target count and the scale for every bar; it stays 0 when
			// there are no daily rows.
			int max = 0;
			
			for (GunpodDatabase.DailyStats item : dailyStats) {
				data.add(new HistogramEntry(item.getDate(), item.getTargets(), item.getHits()));
				if (item.getTargets() > max) {
					max = item.getTargets();
				}
			}
			
			((HorizontalListView) view.findViewById(R.id.graph)).setAdapter(new HistogramAdapter(data, max));
			
		} else {
			// Hide components
			getView().findViewById(R.id.layoutWithShots).setVisibility(View.INVISIBLE);
			// The statistics layout is hidden, not removed, so the later update can make it
			// visible again.
			getView().findViewById(R.id.layoutWithoutShots).setVisibility(View.VISIBLE);
		}
	}

	class ReloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only between onViewCreated and onDestroyView, so it runs
			// while a view exists.
			updateStatistics(getView());
		}
	}
	
	/**
	 * One histogram day: a date string, its target count (total) and its hit count (successful).
	 */
	class HistogramEntry {
		
		private String timestamp = null;
		private int total = 0;
		private int successful = 0;
		
		public HistogramEntry(String timestamp, int total, int successful) {
			this.timestamp = timestamp;
			this.total = total;
			this.successful = successful;
		}
		
		public String getTimestamp() {
			return timestamp;
		}

		public int getSuccessful() {
			return successful;
		}

		
		public int getTotal() {
			return total;
		}

		@Override
		public String toString() {
			// For example, 3 hits out of 5 targets gives "[<timestamp>,3/5]".
			return String.format("[%s,%d/%d]", timestamp, successful, total);
		}
		
	}
	
	class HistogramAdapter extends BaseAdapter {

		/**
		 * The list built in updateStatistics; a new adapter replaces the old one on each update.
		 */
		private ArrayList<HistogramEntry> data = null;
		private int maxTotal = 0;
		
		public HistogramAdapter(ArrayList<HistogramEntry> data, int max) {
			this.data = data;
			this.maxTotal = max;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			// A recycled row is reused, and all its texts and counts are overwritten below.
			if (convertView ==  null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.
						histogram_item, null);
			} else {
				view = convertView;
			}
			
			HistogramEntry entry = data.get(position);
			((TextView) view.findViewById(R.id.textViewTotal)).setText(String.valueOf(entry.getTotal()));
			((TextView) view.findViewById(R.id.textViewSuccessful)).setText(String.valueOf(entry.getSuccessful()));
			((TextView) view.findViewById(R.id.textViewTimestamp)).setText(String.valueOf(entry.getTimestamp()));
			
			HistogramEntryView histogramView = ((HistogramEntryView) view.findViewById(R.id.view));
			// The shared maximum is passed with each entry, so bars on all days share one scale.
			histogramView.setCounts(maxTotal, entry.getTotal(), entry.getSuccessful());
			
			return view;
		}
		
	}
}
