/*
 * A player with an id and name plus optional profile fields, made Parcelable so a User can travel
 * inside an Intent extra and be rebuilt on the other screen. writeToParcel writes eight values,
 * and the private Parcel constructor must read them back in the same order and with the same
 * types: int id, five strings and ints interleaved as written, and games last.
 */
package com.lorratro.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player. It travels between screens as the "OPPONENT" extra.
 */
public class User implements Parcelable {

	private int userId;
	private String username;
	private String mail;
	private String city;
	private String status;
	private int points;
	private String pos;
	private int games;

	/**
	 * Leaves mail, city, status and pos null and points and games 0.
	 */
	public User(int userId, String username) {
		this.userId = userId;
		this.username = username;
	}

	public User(int userId, String username, String mail, String city, String status, int points, String pos) {
		this(userId, username);
		this.mail = mail;
		this.city = city;
		this.status = status;
		this.points = points;
		this.pos = pos;
	}

	/**
	 * Java evaluates constructor arguments left to right, so the seven reads follow
	 * writeToParcel's order. games is read separately afterwards because the chained constructor
	 * has no games parameter.
	 */
	private User(Parcel in) {
		this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readString());
		this.games = in.readInt();
	}

	public int getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getPos() {
		return pos;
	}

	public int getGames() {
		return games;
	}

	public void setGames(int games) {
		this.games = games;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any field added or moved here must be read at the same position in the Parcel
		// constructor, or every later value is misread.
		dest.writeInt(userId);
		dest.writeString(username);
		dest.writeString(mail);
		dest.writeString(city);
		dest.writeString(status);
		dest.writeInt(points);
		dest.writeString(pos);
		dest.writeInt(games);
	}

	/**
	 * Android looks up this static CREATOR to rebuild a User, e.g. when
	 * getParcelableExtra("OPPONENT") is called.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
