package com.lorratro.domain;

/**
 * A question of a game: who asked it (fromUser), whom it was put to (toUser), its answers and
 * where it stands in the recent activity list.
 */
public class Question {

	private int questionId;
	private int gameId;
	private String question;
	private String correctAnswer;
	private String incorrectAnswer1;
	private String incorrectAnswer2;
	private String incorrectAnswer3;
	private User fromUser;
	private User toUser;
	private String questionStatus;
	private boolean alert;
	private boolean pending;
	private boolean correct;
	private int questionNumber;

	/** A question put to the logged player (alert false), or his own question answered (alert true). */
	public Question(int questionId, int gameId, String question, String correctAnswer, String incorrectAnswer1,
			String incorrectAnswer2, String incorrectAnswer3, User fromUser, String questionStatus, boolean alert) {
		this.questionId = questionId;
		this.gameId = gameId;
		this.question = question;
		this.correctAnswer = correctAnswer;
		this.incorrectAnswer1 = incorrectAnswer1;
		this.incorrectAnswer2 = incorrectAnswer2;
		this.incorrectAnswer3 = incorrectAnswer3;
		this.fromUser = fromUser;
		this.questionStatus = questionStatus;
		this.alert = alert;
	}

	/** A question still to be asked in a game, to the given player. */
	public Question(int gameId, User toUser) {
		this.gameId = gameId;
		this.toUser = toUser;
	}

	/** A question of a game's history and whether it was answered right. */
	public Question(int questionId, int gameId, String question, User fromUser, User toUser, boolean correct) {
		this.questionId = questionId;
		this.gameId = gameId;
		this.question = question;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.correct = correct;
	}

	public int getQuestionId() {
		return questionId;
	}

	public int getGameId() {
		return gameId;
	}

	public String getQuestion() {
		return question;
	}

	public String getCorrectAnswer() {
		return correctAnswer;
	}

	public String getIncorrectAnswer1() {
		return incorrectAnswer1;
	}

	public String getIncorrectAnswer2() {
		return incorrectAnswer2;
	}

	public String getIncorrectAnswer3() {
		return incorrectAnswer3;
	}

	public User getFromUser() {
		return fromUser;
	}

	public User getToUser() {
		return toUser;
	}

	public String getQuestionStatus() {
		return questionStatus;
	}

	public boolean isAlert() {
		return alert;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isCorrect() {
		return correct;
	}

	public int getQuestionNumber() {
		return questionNumber;
	}

	public void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}
}
