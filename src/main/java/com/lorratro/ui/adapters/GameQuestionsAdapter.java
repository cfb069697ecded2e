/*
 * Binds a list of Question objects to list rows through a recycled ViewHolder. A row is inflated
 * only when no recycled view is offered; otherwise the holder stored in the view's tag is reused
 * and refilled. Each row needs both fromUser and toUser set, as the history constructor of
 * Question sets them, because getView reads both usernames.
 */
package com.lorratro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorratro.R;
import com.lorratro.domain.Question;

import java.util.List;

/**
 * Rows of a game's questions: who asked whom, the question and whether it was answered right.
 */
public class GameQuestionsAdapter extends BaseAdapter {

	private List<Question> questions;
	private Context context;

	public GameQuestionsAdapter(List<Question> questions, Context context) {
		super();
		this.questions = questions;
		this.context = context;
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Object getItem(int index) {
		return questions.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The row id is the question's server id, not its list position.
		return questions.get(index).getQuestionId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Question question = questions.get(position);
		View v = convertView;
		ViewHolder holder;
		// Inflating and running findViewById happen once per new row. Recycled rows carry their
		// holder in the tag, so rebinding only sets text.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listitem_game_question, parent, false);
			holder = new ViewHolder();
			holder.users = (TextView) v.findViewById(R.id.questionUsers);
			holder.text = (TextView) v.findViewById(R.id.questionText);
			holder.result = (TextView) v.findViewById(R.id.questionResult);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Requires both users to be set; a Question built without fromUser or toUser cannot be
		// shown here.
		holder.users.setText(question.getFromUser().getUsername() + " preguntó a " + question.getToUser().getUsername());
		// For example, "Color del cielo" shows as "¿Color del cielo?".
		holder.text.setText("¿" + question.getQuestion() + "?");
		// correct defaults to false, so a question built without it shows as answered wrong.
		holder.result.setText(question.isCorrect() ? "Respondió bien" : "Respondió mal");
		return v;
	}

	private class ViewHolder {
		public TextView users;
		public TextView text;
		public TextView result;
	}
}
