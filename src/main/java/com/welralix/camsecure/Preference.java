/*
 * Holds the app's settings in static fields shared by every instance and persists them as a JSON
 * file in internal storage. The constructor reads the file and copies its "main" camera values and
 * the per-channel "alert" blocks into the fields. save writes the same fields back under the same
 * keys, so the two key sets must be kept in step. If reading fails for any JSON reason, the
 * constructor falls back to save, which writes whatever the fields hold at that moment.
 * getCamWidth and getCamHeight pick the resolution for the selected camera.
 */
package com.welralix.camsecure;

import android.content.Context;
import android.util.Size;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference
{
	/**
	 * These initial values apply until the constructor loads the file, and are what save writes
	 * out if no valid file exists yet.
	 */
	static int	delayStart		= 0;
	static int	delayStop		= 5;
	static double	noiseLevel		= 200;
	static int	currentCam		= 1;
	static int	frontWidth		= 640;
	static int	frontHeight		= 480;
	static int	backWidth		= 640;
	static int	backHeight		= 480;

	static boolean isUseFTP			= false;
	static String	ftpServer		= "";
	static String	ftpPath			= "";
	static String	ftpLogin		= "";
	static String	ftpPassword		= "";

	static boolean isUsePOST		= false;
	static String	postServer		= "";

	static boolean isUseEmail		= false;
	static boolean isAuthGoogle		= false;
	static String	emailAddress	= "";

	static boolean isUseSMS			= false;
	static String	smsMessage		= "";
	static String	smsNumber		= "";

	static boolean isUseTelegram	= false;
	static String	 telegramToken	= "";
	static String	 telegramChatId	= "";

	/**
	 * Supplies the file path and the text read and write used by both the constructor and save.
	 */
	private SomeMethods sm;
	private String prefPath;

	Preference(Context context)
	{
		this.sm = new SomeMethods(context);
		this.prefPath = sm.localFileName(C.PREFERENCE_FILES_NAME);
		try
		{
			// A missing or unreadable file comes back as an empty string, which makes the
			// JSONObject constructor throw and routes to save.
			JSONObject rootJsonObject = new JSONObject(sm.readTextFile(prefPath));
			JSONObject jsonObject = rootJsonObject.getJSONObject("main");
			// Keys are read in this order, so a missing key throws partway, leaving earlier fields
			// updated and later ones at their prior values when save rewrites the file.
			delayStart       = jsonObject.getInt("delay_start");
			delayStop        = jsonObject.getInt("delay_stop");
			noiseLevel       = jsonObject.getDouble("noise_level");
			currentCam       = jsonObject.getInt("current_cam");
			frontWidth       = jsonObject.getInt("front_width");
			frontHeight      = jsonObject.getInt("front_height");
			backWidth        = jsonObject.getInt("back_width");
			backHeight       = jsonObject.getInt("back_height");

			jsonObject = rootJsonObject.getJSONObject("alert");
			JSONObject preferenceJSON = jsonObject.getJSONObject("ftp");
			isUseFTP  = preferenceJSON.getBoolean("use");
			ftpServer = preferenceJSON.getString("server");
			ftpPath = preferenceJSON.getString("path");
			ftpLogin = preferenceJSON.getString("login");
			ftpPassword = preferenceJSON.getString("password");

			preferenceJSON   = jsonObject.getJSONObject("POST");
			isUsePOST        = preferenceJSON.getBoolean("use");
			postServer       = preferenceJSON.getString("server");

			preferenceJSON     = jsonObject.getJSONObject("email");
			// The stored flag is taken only while Auth.getService() returns null; otherwise
			// isAuthGoogle keeps its current value.
			if (Auth.getService() == null) isAuthGoogle = preferenceJSON.getBoolean("is_auth");
			isUseEmail         = preferenceJSON.getBoolean("use");
			emailAddress       = preferenceJSON.getString("email_address");

			// Depends on the email block having set isAuthGoogle, so it must stay after it.
			if (isAuthGoogle) new Auth(context).execute();

			preferenceJSON     = jsonObject.getJSONObject("sms");
			isUseSMS           = preferenceJSON.getBoolean("use");
			smsNumber          = preferenceJSON.getString("number");
			smsMessage         = preferenceJSON.getString("message");

			preferenceJSON     = jsonObject.getJSONObject("telegram");
			isUseTelegram      = preferenceJSON.getBoolean("use");
			telegramChatId     = preferenceJSON.getString("chat_id");
			telegramToken      = preferenceJSON.getString("token");
		}
		catch (JSONException e) {save();}
	}

	public void save()
	{
		JSONObject rootJsonObject = new JSONObject();
		try
		{
			JSONObject camjsonObject = new JSONObject();
			camjsonObject.put("delay_start", delayStart);
			camjsonObject.put("delay_stop", delayStop);
			camjsonObject.put("noise_level", noiseLevel);
			camjsonObject.put("current_cam", currentCam);
			camjsonObject.put("front_width", frontWidth);
			camjsonObject.put("front_height", frontHeight);
			camjsonObject.put("back_width", backWidth);
			camjsonObject.put("back_height", backHeight);
			rootJsonObject.put("main", camjsonObject);

			JSONObject ftpjsonObject = new JSONObject();
			ftpjsonObject.put("use", isUseFTP);
			ftpjsonObject.put("server", ftpServer);
			ftpjsonObject.put("path", ftpPath);
			ftpjsonObject.put("login", ftpLogin);
			ftpjsonObject.put("password", ftpPassword);

			JSONObject postjsonObject = new JSONObject();
			postjsonObject.put("use", isUsePOST);
			postjsonObject.put("server", postServer);

			JSONObject emailjsonObject = new JSONObject();
			emailjsonObject.put("use", isUseEmail);
			emailjsonObject.put("is_auth", isAuthGoogle);
			emailjsonObject.put("email_address", emailAddress);

			JSONObject smsjsonObject = new JSONObject();
			smsjsonObject.put("use", isUseSMS);
			smsjsonObject.put("number", smsNumber);
			smsjsonObject.put("message", smsMessage);

			JSONObject telegramjsonObject = new JSONObject();
			telegramjsonObject.put("use", isUseTelegram);
			telegramjsonObject.put("token", telegramToken);
			telegramjsonObject.put("chat_id", telegramChatId);

			JSONObject alertjsonObject = new JSONObject();
			alertjsonObject.put("ftp", ftpjsonObject);
			alertjsonObject.put("POST", postjsonObject);
			alertjsonObject.put("email", emailjsonObject);
			alertjsonObject.put("sms", smsjsonObject);
			alertjsonObject.put("telegram", telegramjsonObject);
			rootJsonObject.put("alert", alertjsonObject);

			// Reached only when every put succeeded; a JSONException skips the write and leaves
			// the previous file as it was.
			sm.writeTextFile(prefPath, rootJsonObject.toString());
		}
		catch (JSONException e) {e.printStackTrace();}
	}

	/**
	 * A currentCam of 1 selects the front dimensions and any other value the back ones; with the
	 * defaults both give 640 by 480.
	 */
	private static Size getSizeCurrCam()
	{
		if (currentCam == 1)
			return new Size(frontWidth, frontHeight);
		else
			return new Size(backWidth, backHeight);
	}

	/**
	 * Each call builds a fresh Size from the current static values, so changes made elsewhere show
	 * up on the next call.
	 */
	static int getCamWidth() {return getSizeCurrCam().getWidth();}
	static int getCamHeight() {return getSizeCurrCam().getHeight();}
}
