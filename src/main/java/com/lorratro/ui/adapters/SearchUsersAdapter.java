/*
 * Binds a list of players to search rows with a profile image loaded by Universal Image Loader.
 * urls runs parallel to userList: the image for the row at a position is urls.get(position), so
 * both lists must be in the same order and urls at least as long. The constructor fetches the
 * loader's process-wide instance and initialises it with the default configuration. It also builds
 * the display options shared by all rows: a placeholder while loading, a stretched scale, and
 * rounded corners of radius 5.
 */
package com.lorratro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorratro.R;
import com.lorratro.domain.User;

import java.util.List;

/**
 * Rows of players found by a search: image, name, city, points and games.
 */
public class SearchUsersAdapter extends BaseAdapter {

	private List<User> userList;
	private List<String> urls;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public SearchUsersAdapter(List<User> userList, List<String> urls, Context context) {
		super();
		this.userList = userList;
		this.urls = urls;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		// ImageLoader.getInstance() is shared by the whole process, so this init call concerns
		// every user of the loader, not only this adapter.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.fotoperfil_desafio)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.displayer(new RoundedBitmapDisplayer(5))
			.build();
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int index) {
		return userList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The row id is the player's user id.
		return userList.get(index).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = userList.get(position);
		View v = convertView;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listitem_search_user, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.searchUserImg);
			holder.name = (TextView) v.findViewById(R.id.searchUserName);
			holder.city = (TextView) v.findViewById(R.id.searchUserCity);
			holder.points = (TextView) v.findViewById(R.id.searchUserPts);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.name.setText(user.getUsername());
		holder.city.setText(user.getCity());
		// For example, 80 points and 3 games give "80 pts. 3 desafíos".
		holder.points.setText(user.getPoints() + " pts. " + user.getGames() + " desafíos");
		// Loaded asynchronously by the library; the placeholder is shown in the recycled image
		// view until the download finishes.
		imageLoader.displayImage(urls.get(position), holder.image, options);
		return v;
	}

	private class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView city;
		public TextView points;
	}
}
