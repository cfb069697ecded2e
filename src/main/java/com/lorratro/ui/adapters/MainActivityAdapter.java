/*
 * Supplies rows for a feed of questions, choosing one of three row layouts per Question: alert,
 * pending, or neither. Each row binds a user name, a question-number line and a photo whose URL is
 * read from userImagesUrls at the same position. Each row's layout gets a click listener that
 * starts AnswerQuestionActivity or AskQuestionActivity with the question's data as intent extras.
 * The two answer-style listeners also clear the backing list and notify observers registered
 * through the DataSetObservable. ResizeWidthAnimation animates a view's width using this adapter's
 * originalLayoutWidth.
 */
package com.lorratro.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lorratro.AnswerQuestionActivity;
import com.lorratro.AskQuestionActivity;
import com.lorratro.R;
import com.lorratro.domain.Question;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MainActivityAdapter implements ListAdapter {

	private Context context;
	private List<Question> activityList;
    /**
     * Read only by ResizeWidthAnimation's shrinking branch. This private field is never assigned
     * here, so it holds 0 and that branch shrinks toward zero width.
     */
    private int originalLayoutWidth;
    private List<String> userImagesUrls;
    /**
     * Holds the observers that a list registers; the answer-style click handlers call
     * notifyChanged on it after clearing activityList.
     */
    private DataSetObservable observers = new DataSetObservable();

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
	
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    
	public MainActivityAdapter(List<Question> activityList, List<String> userImagesUrls, Context context) {
		super();
		this.activityList = activityList;
		this.context = context;
		this.userImagesUrls = userImagesUrls;

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));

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

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	@Override
	public int getCount() {
		return activityList.size();
	}

	@Override
	public Object getItem(int index) {
		return activityList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every item reports id 0, consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		Question question = activityList.get(position);
		// Alert maps to 0, neither alert nor pending to 2, and pending but not alert to 1. Alert
		// takes priority, so an item that is both alert and pending is type 0. getView picks its
		// layouts by the same priority.
		return question.isAlert() ? 0 : (!question.isAlert() && !question.isPending() ? 2 : 1);
	}

	@Override
	public int getViewTypeCount() {
		// Three types make the list recycle a row only into a row of the same type, which getView
		// relies on when it reuses convertView's tag without re-inflating.
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Question question = activityList.get(position);
		View v = convertView;
		ViewHolder holder;
		
		// Fresh rows inflate the layout matching this item's type and fill a new holder; recycled
		// rows already match the type, so their holder is reused.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
		
			if (question.isAlert()) {
				v = vi.inflate(R.layout.listitem_myactivityleft, parent, false);
				holder.name = (TextView) v.findViewById(R.id.leftInnerName);
				holder.image = (ImageView) v.findViewById(R.id.leftInnerImage2);
				holder.question = (TextView) v.findViewById(R.id.leftInnerQuestion);
				holder.layout = (LinearLayout) v.findViewById(R.id.leftInnerLayout);
				holder.animated = false;
				holder.questionNumber = (TextView) v.findViewById(R.id.leftInnerQuestionNumber);
			
			} else if(!question.isAlert() && !question.isPending()) {
				v = vi.inflate(R.layout.listitem_myactivityright, parent, false);
				holder.name = (TextView) v.findViewById(R.id.rightInnerName);
				holder.image = (ImageView) v.findViewById(R.id.rightInnerImage2);
				holder.question = (TextView) v.findViewById(R.id.rightInnerQuestion);
				holder.layout = (LinearLayout) v.findViewById(R.id.rightInnerLayout);
				holder.animated = false;
				holder.questionNumber = (TextView) v.findViewById(R.id.rightInnerQuestionNumber);
			} else if (question.isPending()) {
				v = vi.inflate(R.layout.listitem_myactivityaskpending, parent, false);
				holder.name = (TextView) v.findViewById(R.id.leftInnerName);
				holder.image = (ImageView) v.findViewById(R.id.leftInnerImage2);
				holder.layout = (LinearLayout) v.findViewById(R.id.leftInnerLayout);
				holder.questionNumber = (TextView) v.findViewById(R.id.pendingQuestionNumber);
				
			}
		} else {
    		holder = (ViewHolder) v.getTag();
		}

		
		// The photo URL is looked up by position, so userImagesUrls needs an entry for every row
		// shown.
		String imageUrl = userImagesUrls.get(position);
		// Non-pending rows name the sender, while pending rows name the recipient, who is also
		// passed as OPPONENT when the row is clicked.
		if (!question.isPending()) {
			holder.name.setText(question.getFromUser().getUsername());
		} else {
			holder.name.setText(question.getToUser().getUsername());
		}


		if (question.isAlert()) {
			// Only the exact literal correcto shows the correct message; any other status shows
			// the incorrect one, and a null status throws NullPointerException.
			if (question.getQuestionStatus().equals("correcto")) {
				holder.question.setText("Ha respondido correcto");
			} else {
				holder.question.setText("Ha respondido incorrecto");
			}
			// For example, question number 3 reads "tu pregunta 3 de 5".
			holder.questionNumber.setText("tu pregunta " + question.getQuestionNumber() + " de 5");
			// The listener is replaced on every bind, so a recycled row never keeps a previous
			// item's handler; the captured question is this position's item.
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent answerQuestionIntent = new Intent(context, AnswerQuestionActivity.class);
					answerQuestionIntent.putExtra("GAME_ID", question.getGameId());
					answerQuestionIntent.putExtra("OPPONENT", question.getFromUser());
					answerQuestionIntent.putExtra("QUESTION_ID", question.getQuestionId());
					answerQuestionIntent.putExtra("QUESTION", question.getQuestion());
					answerQuestionIntent.putExtra("QUESTION_USER", question.getFromUser().getUsername());
					answerQuestionIntent.putExtra("CORRECT", question.getCorrectAnswer());
					answerQuestionIntent.putExtra("INCORRECT1", question.getIncorrectAnswer1());
					answerQuestionIntent.putExtra("INCORRECT2", question.getIncorrectAnswer2());
					answerQuestionIntent.putExtra("INCORRECT3", question.getIncorrectAnswer3());
					answerQuestionIntent.putExtra("VIEW", question.isAlert());
					answerQuestionIntent.putExtra("ANSWER_STATUS", question.getQuestionStatus());
					// The answer screen starts first; then the list passed in by the caller is
					// emptied and observers are told, so the feed shows no rows until new data
					// arrives.
					context.startActivity(answerQuestionIntent);
					activityList.clear();
					observers.notifyChanged();
				}
			});

		} else if (!question.isAlert() && !question.isPending()) {
			holder.question.setText("Espera que le respondas...");
			holder.questionNumber.setText("la pregunta " + question.getQuestionNumber() + " de 5");			
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent answerQuestionIntent = new Intent(context, AnswerQuestionActivity.class);
					answerQuestionIntent.putExtra("GAME_ID", question.getGameId());
					answerQuestionIntent.putExtra("OPPONENT", question.getFromUser());
					answerQuestionIntent.putExtra("QUESTION_ID", question.getQuestionId());
					answerQuestionIntent.putExtra("QUESTION", question.getQuestion());
					answerQuestionIntent.putExtra("QUESTION_USER", question.getFromUser().getUsername());
					answerQuestionIntent.putExtra("CORRECT", question.getCorrectAnswer());
					answerQuestionIntent.putExtra("INCORRECT1", question.getIncorrectAnswer1());
					answerQuestionIntent.putExtra("INCORRECT2", question.getIncorrectAnswer2());
					answerQuestionIntent.putExtra("INCORRECT3", question.getIncorrectAnswer3());
					// Carries the same extras as the alert branch, with VIEW false and no
					// ANSWER_STATUS extra.
					answerQuestionIntent.putExtra("VIEW", question.isAlert());
					context.startActivity(answerQuestionIntent);
					activityList.clear();
					observers.notifyChanged();
				}
			});
		} else {
			holder.questionNumber.setText("tu pregunta " + question.getQuestionNumber() + " de 5");			

			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pending rows open the ask screen with only the game id and the recipient as
					// opponent, and they leave the list untouched.
					Intent askIntent = new Intent(context, AskQuestionActivity.class);
					askIntent.putExtra("GAME_ID", question.getGameId());
					askIntent.putExtra("OPPONENT", question.getToUser());
					context.startActivity(askIntent);
				}
			});
		}
        imageLoader.displayImage(imageUrl, holder.image, options, animateFirstListener);

		// The tag is set on every bind; for recycled rows it is already this same holder.
		v.setTag(holder);

		return v;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * The list is static, so all adapters of this class share it for the process's life, and
         * each URL is added once, after its first successful load.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URL seen before skips the fade, so rows rebound while scrolling do not flash
                // again.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
	
	/**
	 * Animates a view's layout width and requests a layout on each frame. With animated true, the
	 * width moves from its value at construction to the target. With animated false, it moves from
	 * that start width toward the enclosing adapter's originalLayoutWidth and the target is
	 * ignored. As an inner class, it needs an adapter instance to be created.
	 */
	public class ResizeWidthAnimation extends Animation {
		  private int mWidth;
		  private int mStartWidth;
		  private View mView;
		  private boolean animated;

		  public ResizeWidthAnimation(View view, int width, boolean animated) {
		    mView = view;
		    mWidth = width;
		    // The start width is captured at construction, so the view should already be laid out;
		    // an unmeasured view reports 0.
		    mStartWidth = view.getWidth();
		    this.animated = animated;
		  }

		  @Override
		  protected void applyTransformation(float interpolatedTime, Transformation t) {
			  if (animated) {
			    // For example, start 100, target 300 and interpolatedTime 0.5 give 100 + 200 × 0.5
			    // = 200.
			    int newWidth = mStartWidth + (int) ((mWidth - mStartWidth)*interpolatedTime);	
			    mView.getLayoutParams().width = newWidth;
			    mView.requestLayout();
			  } else {
				    // For example, start 300, originalLayoutWidth 0 and interpolatedTime 0.25 give
				    // 300 − 300 × 0.25 = 225.
				    mView.getLayoutParams().width = mStartWidth - (int)((mStartWidth - originalLayoutWidth)*interpolatedTime);	
				    mView.requestLayout();
				    
			  }
		  }

		  @Override
		  public void initialize(int width, int height, int parentWidth, int parentHeight) {
		    super.initialize(width, height, parentWidth, parentHeight);
		  }

		  @Override
		  public boolean willChangeBounds() {
		    // Returns true because changing the width moves the view's bounds.
		    return true;
		  }
	}
	
	
	// This helps to "cache" the Views we get from inflating
	private class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView question;
		public TextView status;
		public LinearLayout layout;
		public boolean animated;
		public TextView questionNumber;
	}
}
