package com.lorratro.domain;

/**
 * A game between the logged player (user) and his opponent; status holds the winner.
 */
public class Game {

	private int gameId;
	private String date;
	private String user;
	private String opponent;
	private String status;

	public Game(int gameId, String date, String user, String opponent, String status) {
		this.gameId = gameId;
		this.date = date;
		this.user = user;
		this.opponent = opponent;
		this.status = status;
	}

	public int getGameId() {
		return gameId;
	}

	public String getDate() {
		return date;
	}

	public String getUser() {
		return user;
	}

	public String getOpponent() {
		return opponent;
	}

	public String getStatus() {
		return status;
	}
}
