/*
 * Collects the backend addresses and a few app-wide names as static constants. The base address
 * comes from the system property backend.url when it is set and from a built-in default otherwise.
 * Every service address and the image address is built by appending a fixed path to that base.
 * Because these are static finals, the property is read once, when the class initializes, so it
 * must be set before any constant here is first used.
 */
package com.lorratro.conf;

public class Constants {
	/**
	 * The default ends in a slash and the appended paths begin without one, so a property value
	 * should also end in a slash or host and path run together.
	 */
	public static final String BACKEND_BASE_URL = System.getProperty("backend.url", "https://app.quizbackend.example/");
	public static final String IMAGE_URL = BACKEND_BASE_URL + "application/userimg/";
	/**
	 * A fixed literal: unlike the service constants, this does not follow the backend.url
	 * property.
	 */
	public static final String TEST_BACKEND_BASE_URL = "https://test.quizbackend.example/";
	public static final String REGISTER_CONDITIONS_URL = "https://www.quizbackend.example/legales";
	
	/**
	 * Each service path has the same shape: api, then a game or user group, an action name, and
	 * the format/json suffix.
	 */
	public static final String RANDOM_QUESTION_SERVICE = BACKEND_BASE_URL + "api/game/randomQ/format/json";
	public static final String GAME_QUESTIONS_SERVICE = BACKEND_BASE_URL + "api/game/game_questions/format/json";
	public static final String QUESTION_DETAIL_SERVICE = BACKEND_BASE_URL + "api/game/question_detail/format/json";
	public static final String ANSWER_QUESTION_SERVICE = BACKEND_BASE_URL + "api/game/answerquestion/format/json";
	public static final String ASK_QUESTION_SERVICE = BACKEND_BASE_URL + "api/game/newquestion/format/json";
	public static final String REGISTER_SERVICE = BACKEND_BASE_URL + "api/user/newuser/format/json";
	public static final String REGISTER_FB_SERVICE = BACKEND_BASE_URL + "api/user/newfbuser/format/json";
	public static final String PROFILE_SERVICE = BACKEND_BASE_URL + "api/user/my_info/format/json";
	public static final String FORGOT_PASSWORD_SERVICE = BACKEND_BASE_URL + "api/user/forgotten_pass/format/json";
	public static final String LOGIN_SERVICE = BACKEND_BASE_URL + "api/user/userloginA/format/json";
	public static final String MY_ACTIVITY_SERVICE = BACKEND_BASE_URL + "api/user/myactivity/format/json";
	public static final String HISTORY_SERVICE = BACKEND_BASE_URL + "api/user/myhistory/format/json";
	public static final String SUGGESTED_USERS_SERVICE = BACKEND_BASE_URL + "api/user/suggested_users/format/json";
	public static final String SEARCH_USERS_SERVICE = BACKEND_BASE_URL + "api/user/searchuser/format/json";
	public static final String NEW_GAME_SERVICE = BACKEND_BASE_URL + "api/game/newgame/format/json";
	public static final String UPDATE_IMAGE_SERVICE = BACKEND_BASE_URL + "api/user/newimage/format/json";
	public static final String PENDING_ASK_SERVICE = BACKEND_BASE_URL + "api/user/question_pending/format/json";
	public static final String ADD_POINTS_SERVICE = BACKEND_BASE_URL + "api/user/add_points/format/json";
	public static final String MY_GAMES_SERVICE = BACKEND_BASE_URL + "api/game/my_games/format/json";
	public static final String RANKING_SERVICE = BACKEND_BASE_URL + "api/user/ranking_trivia/format/json";
	public static final String CITY_RANKING = BACKEND_BASE_URL + "api/user/ranking_city/format/json";
	
	public static final String APP_SHARED_PREFS = "Trivia_Prefs";
	
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
}
