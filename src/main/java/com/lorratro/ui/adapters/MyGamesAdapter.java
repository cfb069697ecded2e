/*
 * Binds a list of Game objects to list rows, reusing recycled rows through a ViewHolder kept in
 * each view's tag. Each row shows "user vs opponent", the date as given, and the status string
 * after "Ganador: ".
 */
package com.lorratro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorratro.R;
import com.lorratro.domain.Game;

import java.util.List;

/**
 * Rows of games: the two players, the date and the winner.
 */
public class MyGamesAdapter extends BaseAdapter {

	private List<Game> games;
	private Context context;

	public MyGamesAdapter(List<Game> games, Context context) {
		super();
		this.games = games;
		this.context = context;
	}

	@Override
	public int getCount() {
		return games.size();
	}

	@Override
	public Object getItem(int index) {
		return games.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The row id is the game's server id.
		return games.get(index).getGameId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Game game = games.get(position);
		View v = convertView;
		ViewHolder holder;
		// A new row is inflated only when no recycled view is passed in; its holder is then stored
		// in the tag for later reuse.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listitem_game, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.gameName);
			holder.date = (TextView) v.findViewById(R.id.gameDate);
			holder.status = (TextView) v.findViewById(R.id.gameStatus);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// For example, user "ana" and opponent "beto" give "ana vs beto".
		holder.name.setText(game.getUser() + " vs " + game.getOpponent());
		holder.date.setText(game.getDate());
		// The status is shown as is, so it must already hold the winner's name.
		holder.status.setText("Ganador: " + game.getStatus());
		return v;
	}

	private class ViewHolder {
		public TextView name;
		public TextView date;
		public TextView status;
	}
}
