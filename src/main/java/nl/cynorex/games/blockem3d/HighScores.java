/*
 * Sends form-encoded POST requests to the score server and turns its text reply into a ScoreList.
 * Both public calls go through request. It builds the form from the game and install id given at
 * construction plus the call's own fields, posts it to the chosen base URL and hands the reply to
 * parse. A network failure, a bad status or a malformed reply all surface as IOException inside
 * request and parse. getPersonalHighScore turns that into an error ScoreList and submitHighScore
 * into null, so callers never see the exception.
 */
package nl.cynorex.games.blockem3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Client of the game's high-score server. The server answers in plain text: the first line is the
 * index of the marked row (-1 for none), each further line is rank, score and player name,
 * separated by tabs.
 */
public class HighScores {

	/** System property naming the server's base URL. */
	public static final String SERVER_PROPERTY = "blockem3d.highscores.url";
	/**
	 * Base URL used when the system property is unset; request appends "/" and the action name to
	 * whichever base is chosen.
	 */
	public static final String DEFAULT_SERVER = "http://localhost:8080/highscores";

	/**
	 * Error codes placed in a ScoreList by getPersonalHighScore; submitHighScore signals failure
	 * with null instead.
	 */
	public static final int ERROR_NO_SCORE_YET = 1;
	public static final int ERROR_CONNECTION = 2;

	private final String game;
	private final String uniqueId;

	public HighScores(String game, String uniqueId) {
		this.game = game;
		this.uniqueId = uniqueId;
	}

	/**
	 * This install's id, made once and kept in the preferences.
	 */
	public static synchronized String getUniqueID(Context context) {
		// The method is synchronized on the class, so two first callers cannot each create and
		// store a different id.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String id = sp.getString(ActivitySettings.PREF_HIGHSCORES_ID, null);
		// Only the first call on an install makes a random UUID; commit writes it before
		// returning, so every later call reads the same id.
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(ActivitySettings.PREF_HIGHSCORES_ID, id).commit();
		}
		return id;
	}

	/**
	 * 1 to 16 characters, each a letter, a digit, a space, '-' or '_'.
	 */
	public static boolean validPlayername(String name) {
		return name != null && name.matches("[A-Za-z0-9 _-]{1,16}");
	}

	/**
	 * The submitted table of a level with this player's row marked. errorCode is
	 * ERROR_NO_SCORE_YET when the player has submitted nothing there, ERROR_CONNECTION when the
	 * server can't be reached.
	 */
	public ScoreList getPersonalHighScore(String mode, String difficulty, String playername) {
		try {
			ScoreList list = request("personal", mode, difficulty, playername, null);
			// The server marks no row (-1) when this install has nothing on that level, and that
			// is reported as ERROR_NO_SCORE_YET rather than as an unmarked table.
			if (list.getSpecialInt() == -1) {
				return new ScoreList(0, ERROR_NO_SCORE_YET);
			}
			return list;
		} catch (IOException e) {
			return new ScoreList(0, ERROR_CONNECTION);
		}
	}

	/**
	 * Sends a score. Returns the table around the new entry with it marked, or null when the
	 * submission failed.
	 */
	public ScoreList submitHighScore(String mode, String difficulty, String name, String points) {
		try {
			ScoreList list = request("submit", mode, difficulty, name, points);
			// A reply without a marked row means the entry was not taken, so it counts as a
			// failure just like an IOException.
			return list.getSpecialInt() == -1 ? null : list;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Both public methods call this. It throws IOException for a network failure, a non-200 status
	 * or a malformed reply, and it never returns null.
	 */
	private ScoreList request(String action, String mode, String difficulty, String name, String points) throws IOException {
		StringBuilder query = new StringBuilder();
		query.append("game=").append(URLEncoder.encode(game, "UTF-8"));
		query.append("&id=").append(URLEncoder.encode(uniqueId, "UTF-8"));
		query.append("&mode=").append(URLEncoder.encode(mode, "UTF-8"));
		query.append("&difficulty=").append(URLEncoder.encode(difficulty, "UTF-8"));
		query.append("&name=").append(URLEncoder.encode(name, "UTF-8"));
		// Only submit passes points; the personal lookup leaves the field out of the form.
		if (points != null) {
			query.append("&points=").append(URLEncoder.encode(points, "UTF-8"));
		}
		// For the action "submit" and a base B, the request is posted to B/submit.
		URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/" + action);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connecting and reading are each limited to 10 seconds, so a server that does not answer
		// ends in an IOException instead of hanging the caller.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try {
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is treated as a failed exchange, and the body is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return parse(new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")));
		} finally {
			// This runs on success and on every exception, so the connection is released either
			// way.
			connection.disconnect();
		}
	}

	/**
	 * Turns a reply into a ScoreList; a reply that is not in the server's format is an IOException.
	 */
	static ScoreList parse(BufferedReader reply) throws IOException {
		try {
			String first = reply.readLine();
			if (first == null) {
				throw new IOException("empty reply");
			}
			ScoreList list = new ScoreList();
			// After trimming, the first line must be a whole number; anything else raises
			// NumberFormatException, which becomes an IOException below.
			list.setSpecialInt(Integer.parseInt(first.trim()));
			for (String line = reply.readLine(); line != null; line = reply.readLine()) {
				// The limit of 3 keeps any further tabs inside the name field, and a row with
				// fewer than three fields rejects the whole reply. Example: "1\t500\tplayer one"
				// gives rank 1, score 500 and name "player one".
				String[] fields = line.split("\t", 3);
				if (fields.length != 3) {
					throw new IOException("bad row: " + line);
				}
				list.addRecord(fields[2], Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
			}
			return list;
		} catch (NumberFormatException e) {
			throw new IOException(e);
		}
	}
}
