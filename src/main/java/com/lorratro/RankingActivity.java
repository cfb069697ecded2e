/*
 * Loads the general trivia ranking from a server into a list and lets the logged-in user challenge
 * any other listed user. A challenge runs three background tasks in a fixed chain: create a game
 * with the opponent, fetch a random question, then send that question for the new game. Each task
 * starts the next one from its onPostExecute, and only on success. Fields on the fragment carry
 * data between steps: the opponent's name goes into the final message and the created game id goes
 * into the last request. Credentials are read from PreferencesUtil for every request, and
 * onDestroy cancels any task still held.
 */
package com.lorratro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lorratro.conf.Constants;
import com.lorratro.domain.User;
import com.lorratro.ui.adapters.CityRankingAdapter;
import com.lorratro.utils.HttpUtils;
import com.lorratro.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Muestra el ranking de trivia general
 */
public class RankingActivity extends Fragment{
    /**
     * Gets its adapter only when RankingTask finishes, so it stays empty until the ranking
     * response arrives.
     */
    private ListView rankingList;
    private PreferencesUtil prefs;
    /**
     * Row positions in rankingList match indexes in this list, because the adapter is built from
     * it; onItemClick relies on that to find the tapped user.
     */
    private List<User> userList;
    /**
     * Parallel to userList: the entry at index i is the picture URL of the user at index i.
     */
    private List<String> imageUrls;
    SlidingMenu menu;

    //Datos del jugador oponente
    int opponentId;
    /**
     * Set when a challenge is confirmed and shown in the success toast after AskRandomQuestion
     * finishes.
     */
    String opponentUsername;

    //Id del juego creado con ese oponente
    int createdGameId;

    /**
     * Each reference is kept so onDestroy can cancel its task. Each stays null until its step
     * first runs, and is replaced on every new run.
     */
    private NewGameTask newGameTask;
    private RandomQuestionTask randomQuestionTask;
    private AskRandomQuestion askRandomQuestionTask;
    private RankingTask rankingTask;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public RankingActivity() {}


    /**
     * Builds the view, wires the row click that starts a challenge and starts the ranking
     * download. The view is returned at once while the download runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_ranking, container, false);

        //Instanciamos algunos controles
        userList = new LinkedList<User>();
        // New lists are made on each view creation. RankingTask appends to whichever lists exist
        // when it completes.
        imageUrls = new LinkedList<String>();
        rankingList = (ListView) rootView.findViewById(R.id.rankingList);
        prefs = PreferencesUtil.getInstance(getActivity());

        //Al hacer click sobre un usuario del ranking
        rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View item, final int position, long id) {
                // position indexes userList directly, which is valid because the adapter was built
                // from this same list.
                final User selectedUser = userList.get(position);
                // The tapped user is compared to the stored login name. If that stored value is
                // null, equals returns false and the challenge dialog is still shown.
                String loggedUser = prefs.getValue("LOGGED_USER");
                //Si el usuario seleccionado no es el mismo que esta logueado
                if(!selectedUser.getUsername().equals(loggedUser)){
                    // Asks for confirmation first. "No" has no listener, so it only closes the
                    // dialog.
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Nuevo desafío")
                            .setMessage("¿Desea desafiar al usuario "+selectedUser.getUsername()+"?")
                            .setPositiveButton("Si", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The opponent is stored before the task starts so later steps
                                    // of the chain can read it.
                                    opponentId = selectedUser.getUserId();
                                    opponentUsername = selectedUser.getUsername();

                                    //Creamos el juego con este oponente
                                    newGameTask = new NewGameTask();
                                    // The selected user becomes params[0] in doInBackground.
                                    newGameTask.execute(selectedUser);

                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                else
                    Toast.makeText(getActivity(),"No puedes iniciar un desafío contra ti mismo",Toast.LENGTH_LONG).show();
            }
        });

        // A new task runs on every view creation, because an AsyncTask instance can only be
        // executed once.
        rankingTask = new RankingTask();
        rankingTask.execute();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running when the screen goes stops and leaves no dialog on a dead window
        if (rankingTask != null) {
            // cancel(true) interrupts the background work, and onPostExecute is then not called,
            // so the chain stops here.
            rankingTask.cancel(true);
            rankingTask.dialog.dismiss();
        }
        if (newGameTask != null) {
            newGameTask.cancel(true);
            newGameTask.dialog.dismiss();
        }
        if (randomQuestionTask != null) {
            randomQuestionTask.cancel(true);
            randomQuestionTask.dialog.dismiss();
        }
        if (askRandomQuestionTask != null) {
            askRandomQuestionTask.cancel(true);
            askRandomQuestionTask.dialog.dismiss();
        }
    }

    /**
     * Genera un nuevo juego con un oponente
     */
    private class NewGameTask extends AsyncTask<User, Long, JSONObject>{

        /**
         * Built when the task object is created, so the task must be constructed while the
         * fragment is attached to an activity.
         */
        ProgressDialog dialog = new ProgressDialog(getActivity());
        /**
         * Filled in two phases: onPreExecute adds iduser, name and password on the UI thread, then
         * doInBackground appends idopponent. The POST body keeps that order.
         */
        List<NameValuePair> newGameParameters = new ArrayList<NameValuePair>();
        User opponent = null;

        @Override
        protected JSONObject doInBackground(User... params) {
            // Only the first argument is used; execute is always called with one user.
            opponent = params[0];
            int opponentId = opponent.getUserId();
            BasicNameValuePair opponentIdParam = new BasicNameValuePair("idopponent",String.valueOf(opponentId));
            newGameParameters.add(opponentIdParam);

            try
            {
                HttpResponse httpResponse = 	HttpUtils.postRequest(Constants.NEW_GAME_SERVICE, newGameParameters);

                // Only a non-null response with status 200 is parsed. Any other status is logged,
                // and the method falls through to return null.
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
                    return new JSONObject(sJsonResponse);

                }
                else
                {
                    Log.d("RankingActivity", "Search Users => "+httpResponse.getStatusLine().getStatusCode());

                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // Null is the failure signal: onPostExecute then shows the generic error toast.
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.setCancelable(false);
            dialog.setMessage("Iniciando juego...");
            dialog.show();

            // Credentials are read on the UI thread before doInBackground runs, which is why they
            // are added here and not in the background step.
            String sUserId = prefs.getValue("LOGGED_USERID");
            String loggedUser = prefs.getValue("LOGGED_USER");
            String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");

            BasicNameValuePair userIdParam = new BasicNameValuePair("iduser",sUserId);
            BasicNameValuePair nameParam = new BasicNameValuePair("name",loggedUser);
            BasicNameValuePair passwordParam = new BasicNameValuePair("password",loggedUserPassword);
            newGameParameters.add(userIdParam);
            newGameParameters.add(nameParam);
            newGameParameters.add(passwordParam);
        }

        @Override
        protected void onPostExecute(final JSONObject result)
        {
            // The dialog is closed before the result is handled, so it is gone on every path,
            // including parse errors.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result != null)
            {
                try
                {
                    // Success only when "status" is exactly "success". A missing key throws
                    // JSONException, which is caught and printed without a toast.
                    boolean gameOk = result.getString("status").equals("success");
                    if(gameOk==true)
                    {
                        int gameId = result.getInt("game");
                        // AskRandomQuestion later sends this value as idGame, so it must be set
                        // before the next step starts.
                        createdGameId = gameId;

                        //Obtenemos una pregunta aleatoria para realizar
                        randomQuestionTask = new RandomQuestionTask();
                        // Next step of the chain: it runs only after the game was created.
                        randomQuestionTask.execute();
                    }
                    else
                        Toast.makeText(getActivity(),"Lo sentimos, hubo un error inesperado. Intentelo nuevamente",Toast.LENGTH_LONG).show();
                }
                catch(JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
                Toast.makeText(getActivity(),"Lo sentimos, hubo un error inesperado. Intentelo nuevamente",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Obtiene una pregunta aleatoria
     */
    private class RandomQuestionTask extends AsyncTask<Void, Long, JSONArray>{

        ProgressDialog dialog = new ProgressDialog(getActivity());

        @Override
        protected JSONArray doInBackground(Void... params) {
            try
            {
                // A GET with an empty parameter list. The body is expected to be a JSON array, not
                // an object.
                HttpResponse httpResponse = HttpUtils.getRequest(Constants.RANDOM_QUESTION_SERVICE, new ArrayList<NameValuePair>());
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
                    return new JSONArray(sJsonResponse);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.setCancelable(false);
            dialog.setMessage("Cargando pregunta aleatoria...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(JSONArray result)
        {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result != null)
            {
                try {
                    // Only the first question is used. An empty array makes getJSONObject(0)
                    // throw, which leads to the error toast below.
                    JSONObject jsonRandomQuestion = result.getJSONObject(0);

                    String randomQuestion = jsonRandomQuestion.getString("text");
                    String randomCorrectAnswer = jsonRandomQuestion.getString("correct_answer");
                    String randomIncorrect1 = jsonRandomQuestion.getString("incorrect1");
                    String randomIncorrect2 = jsonRandomQuestion.getString("incorrect2");
                    String randomIncorrect3 = jsonRandomQuestion.getString("incorrect3");

                    //Hacemos la pregunta
                    askRandomQuestionTask = new AskRandomQuestion();
                    // Argument order matters: AskRandomQuestion reads question, correct answer and
                    // the three wrong answers by index 0 to 4.
                    askRandomQuestionTask.execute(randomQuestion, randomCorrectAnswer, randomIncorrect1, randomIncorrect2, randomIncorrect3);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"Lo sentimos, hubo un error inesperado. Intentelo nuevamente",Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(getActivity(),"Lo sentimos, hubo un error inesperado. Intentelo nuevamente",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hace la pregunta aleatoria
     */
    private class AskRandomQuestion extends AsyncTask<String, Long, JSONObject>{

        ProgressDialog dialog = new ProgressDialog(getActivity());
        /**
         * Unlike NewGameTask, every parameter here is added in doInBackground, including the
         * credentials.
         */
        List<NameValuePair> askQuestionParameters = new ArrayList<NameValuePair>();
        String question, correct, incorrect1, incorrect2, incorrect3;

        @Override
        protected JSONObject doInBackground(String... params) {
            // The indexes match the order of the execute call in RandomQuestionTask.
            question = params[0];
            correct = params[1];
            incorrect1 = params[2];
            incorrect2 = params[3];
            incorrect3 = params[4];

            String sUserId = prefs.getValue("LOGGED_USERID");
            String loggedUser = prefs.getValue("LOGGED_USER");
            String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");

            BasicNameValuePair nameParam = new BasicNameValuePair("name",loggedUser);
            BasicNameValuePair passwordParam = new BasicNameValuePair("password",loggedUserPassword);
            // The game id comes from NewGameTask's response and is sent as a decimal string; if no
            // game was created it is still 0.
            BasicNameValuePair gameIdParam = new BasicNameValuePair("idGame",String.valueOf(createdGameId));
            BasicNameValuePair userIdParam = new BasicNameValuePair("idUser",sUserId);
            BasicNameValuePair textParam = new BasicNameValuePair("text",question);
            BasicNameValuePair correctParam = new BasicNameValuePair("correct",correct);
            BasicNameValuePair incorrect1Param = new BasicNameValuePair("incorrect1",incorrect1);
            BasicNameValuePair incorrect2Param = new BasicNameValuePair("incorrect2",incorrect2);
            BasicNameValuePair incorrect3Param = new BasicNameValuePair("incorrect3",incorrect3);

            askQuestionParameters.add(nameParam);
            askQuestionParameters.add(passwordParam);
            askQuestionParameters.add(gameIdParam);
            askQuestionParameters.add(userIdParam);
            askQuestionParameters.add(textParam);
            askQuestionParameters.add(correctParam);
            askQuestionParameters.add(incorrect1Param);
            askQuestionParameters.add(incorrect2Param);
            askQuestionParameters.add(incorrect3Param);

            try
            {
                HttpResponse httpResponse = 	HttpUtils.postRequest(Constants.ASK_QUESTION_SERVICE, askQuestionParameters);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());

                    // The raw response is logged before parsing, so a malformed body can still be
                    // seen in the log.
                    Log.d("AskQuestionActivity", "RESPONSE => "+sJsonResponse);

                    return new JSONObject(sJsonResponse);

                }
                else
                {
                    Log.d("SearchUsers", "Search Users => "+httpResponse.getStatusLine().getStatusCode());

                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.setCancelable(false);
            dialog.setMessage("Enviando pregunta...");
            dialog.show();

        }

        @Override
        protected void onPostExecute(final JSONObject result)
        {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result != null)
            {
                try
                {
                    // Same success rule as NewGameTask. Only on success is the opponent told and
                    // the user sent to MainActivity.
                    boolean questionOk = result.getString("status").equals("success");
                    if(questionOk)
                    {
                        Toast.makeText(getActivity(),"Hemos enviado tu pregunta a "+opponentUsername,Toast.LENGTH_LONG).show();
                        Intent mainActivityIntent = new Intent(getActivity(),MainActivity.class);
                        // Opens MainActivity as a new activity; the current activity is not
                        // finished here.
                        startActivity(mainActivityIntent);
                    }
                    else
                    {
                        Toast.makeText(getActivity(),"Lo sentimos, hubo un error inesperado. Intentelo nuevamente",Toast.LENGTH_LONG).show();
                    }


                }
                catch(JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
                Toast.makeText(getActivity(),"Lo sentimos, hubo un error inesperado. Intentelo nuevamente",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Obtiene el ranking general
     */
    private class RankingTask extends AsyncTask<Void, Long, JSONObject>{

        ProgressDialog dialog = new ProgressDialog(getActivity());
        /**
         * The ranking request carries only the user name and password, added in onPreExecute.
         */
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        @Override
        protected JSONObject doInBackground(Void... params) {
            try
            {
                HttpResponse httpResponse = HttpUtils.postRequest(Constants.RANKING_SERVICE, parameters);
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String sJsonResponse = EntityUtils.toString(httpResponse.getEntity());
                    return new JSONObject(sJsonResponse);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.setCancelable(false);
            dialog.setMessage("Cargando ranking...");
            dialog.show();

            String loggedUsername = prefs.getValue("LOGGED_USER");
            String loggedUserPassword = prefs.getValue("LOGGED_USERPASS");
            BasicNameValuePair nameParam = new BasicNameValuePair("name",loggedUsername);
            BasicNameValuePair passwordParam = new BasicNameValuePair("password",loggedUserPassword);
            parameters.add(nameParam);
            parameters.add(passwordParam);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonRanking)
        {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            try
            {
                // getActivity() is null once the fragment is detached. In that case neither the
                // list nor the error toast is touched.
                if (jsonRanking != null && getActivity() != null)
                {
                    JSONArray result = jsonRanking.getJSONArray("users");
                    // A missing "users" or "my_position" key throws JSONException, so nothing is
                    // shown.
                    int myRankingPosition = jsonRanking.getInt("my_position");

                    //El elemento padre
                    RankingMainActivity rma = (RankingMainActivity)getActivity();
                    // The user's own position is stored on the host activity as well as passed to
                    // the adapter below.
                    rma.myGeneralRankingPosition = myRankingPosition;


                    // Users are added in the order the server sends them. The position is kept as
                    // the server's string, not a number.
                    for(int i=0; i<result.length(); i++){
                        JSONObject jsonRankingPos = result.getJSONObject(i);
                        int userId = jsonRankingPos.getInt("iduser");
                        String name = jsonRankingPos.getString("name");
                        String mail = jsonRankingPos.getString("email");
                        String city = jsonRankingPos.getString("city");
                        int points = jsonRankingPos.getInt("pts");
                        String pos = jsonRankingPos.getString("pos");
                        String status = jsonRankingPos.getString("status");

                        User user = new User(userId, name, mail, city, status, points, pos);
                        userList.add(user);



                        // The picture URL is IMAGE_URL followed by the user name and ".jpg". For
                        // example, a user named "ana" gives IMAGE_URL + "ana.jpg".
                        String userImageUrl = Constants.IMAGE_URL+name+".jpg";
                        // Added in the same pass as the user, which keeps both lists the same
                        // length and aligned by index.
                        imageUrls.add(userImageUrl);
                    }


                    // The adapter gets the user's own position, and then the host switches to tab
                    // 0. If parsing fails partway through the loop, the users read so far stay in
                    // userList but no adapter is set.
                    rankingList.setAdapter(new CityRankingAdapter(userList, imageUrls, getActivity(), myRankingPosition));

                    //Cambiamos la pestaña
                    rma.changeActiveTab(0);
                }
                else if (getActivity() != null)
                    Toast.makeText(getActivity(),"Lo sentimos, hubo un error inesperado. Intentelo nuevamente",Toast.LENGTH_LONG).show();
            }
            catch(JSONException ex)
            {
                // A JSON error anywhere in the block is only printed, and no toast is shown for
                // it.
                ex.printStackTrace();
            }
        }
    }
}
