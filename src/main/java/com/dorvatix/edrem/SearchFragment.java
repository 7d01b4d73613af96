/*
 * Builds a bare ListView over MangaPlus.genres. On a tap it starts MangaSearchActivity and passes
 * the tapped row's index as the GENRE extra.
 */
package com.dorvatix.edrem;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorvatix.edrem.util.MangaPlus;

/**
 * The drawer's search section: lists the genres, and a tap opens MangaSearchActivity on that
 * genre. Text searches come from the action bar's search view.
 */
public class SearchFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, MangaPlus.genres));
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), MangaSearchActivity.class);
		// The extra is the list position, not the genre's text. Tapping the third row sends 2, so
		// the number means whatever sits at that index of MangaPlus.genres.
		intent.putExtra("GENRE", position);
		startActivity(intent);
	}
}
