/*
 * Supplies list rows for a ranking of users, each showing name, city, points, position, a
 * challenge reward label and a photo. The caller passes a user list and a URL list that getView
 * reads at the same index. The constructor reads the logged-in user's id and points from
 * PreferencesUtil once. getView then compares each row's user against those values to pick the
 * reward text. Photos load through the ImageLoader instance with rounded corners, and a fade-in
 * runs only the first time a URL finishes loading.
 */
package com.lorratro.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorratro.R;
import com.lorratro.domain.User;
import com.lorratro.utils.PreferencesUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CityRankingAdapter implements ListAdapter {

    private List<User> userList;
    private Context context;
    private List<String> urls;
    private int myUserId;
    private int myPoints;
    private PreferencesUtil prefs;
    private int userRankingPosition; //not used yet

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
	
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	public CityRankingAdapter(List<User> userList, List<String> urls, Context context, int userRankingPosition) {
		super();
		this.userList = userList;
		this.context = context;
		this.urls = urls;
		this.userRankingPosition = userRankingPosition;

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));

        prefs = PreferencesUtil.getInstance(context);
        // A missing or empty preference leaves myPoints at 0, and a non-numeric value makes
        // parseInt throw NumberFormatException out of the constructor.
        String sPoints = prefs.getValue("LOGGED_USERPTS");
		if (sPoints != null && sPoints.length() > 0) {
			myPoints = Integer.parseInt(sPoints);
		}
        // When the id is absent, myUserId stays 0, so a listed user whose id is 0 would be treated
        // as the logged-in user.
        String sUserId = prefs.getValue("LOGGED_USERID");
		if (sUserId != null && sUserId.length() > 0) {
			myUserId = Integer.parseInt(sUserId);
		}
		// While loading, the row shows the placeholder drawable. The image is cached in memory and
		// on disc, stretched to the view's exact size, turned by EXIF orientation and drawn with
		// corners rounded by 5.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.fotoperfil_desafio)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(5))
			.build();
		
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Observers are discarded, so nothing here notifies a list of data changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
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
		return userList.get(index).getUserId();
	}

	@Override
	public int getItemViewType(int arg0) {
		return R.layout.listitem_city_ranking;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = userList.get(position);
		// urls is read in step with userList, so it needs an entry at every position the list
		// shows.
		String url = urls.get(position);
		View v = convertView;
		ViewHolder holder;
		
		// Only fresh rows inflate the layout and keep their child views in a ViewHolder tag;
		// recycled rows reuse that tag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listitem_city_ranking, parent, false);
    		holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.cityRankingTxtName);
			holder.image = (ImageView) v.findViewById(R.id.cityRankingImgUser);
			holder.points = (TextView) v.findViewById(R.id.cityRankingTxtPoints);
			holder.city = (TextView) v.findViewById(R.id.cityRankingTxtCity);
			holder.challengePts = (TextView) v.findViewById(R.id.cityRankingChallengePts);
			holder.position = (TextView) v.findViewById(R.id.cityRankingPos);
    		v.setTag(holder);
		} else {
    		holder = (ViewHolder) v.getTag();
		}
		holder.name.setText(user.getUsername());
		holder.city.setText(user.getCity());
		holder.points.setText(user.getPoints() + " puntos");
		holder.position.setText(user.getPos());
		// For other users, the reward is 20 pts. when they have at least the logged-in user's
		// points and 15 pts. otherwise. For example, with myPoints 300, a 300-point user shows 20
		// pts. and a 299-point user shows 15 pts. The logged-in user's own row gets empty text.
		if (user.getUserId() != myUserId) {
			if (user.getPoints() >= myPoints) {
				holder.challengePts.setText("20 pts.");
			} else {
				holder.challengePts.setText("15 pts.");
			}
		} else {
			holder.challengePts.setText("");
		}
        imageLoader.displayImage(url, holder.image, options, animateFirstListener);

		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * The list is static, so every adapter of this class shares it for the life of the
         * process. It only grows: each URL is added once, after its first successful load.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URL already in the list is shown without animation, so a recycled row that
                // reloads the same photo does not fade in again.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

	// This helps to "cache" the Views we get from inflating
	private class ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView points;
        public TextView city;
        public TextView challengePts;
        public TextView position;
    }
	
}
