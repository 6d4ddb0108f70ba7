/*
 * Watches for an alert and, once ten seconds pass with no newer one, sends the saved pictures and
 * the notices that Preference enables. The constructor empties the pictures folder and starts a
 * Timer whose task polls once a second after a five-second start delay. alert() records the alert
 * time, and stop() clears it and cancels the timer. The polling task reads the shared static
 * alert_time, sends one batch and resets the time to zero, so each alert yields one batch. FTP and
 * POST uploads run as AsyncTasks, but the timer thread blocks on each one for up to 60 seconds, so
 * pictures go out one at a time.
 */
package com.welralix.camsecure;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

class Alert {

    Context mContext;
    private SomeMethods sm;
    /**
     * Time in milliseconds of the latest alert, or 0 when none is pending; it is static, so every
     * Alert instance reads and resets the same value.
     */
    static long alert_time;
    private Timer mTimer;

    Alert (Context context) {
        mContext = context;
        sm = new SomeMethods(mContext);
        alert_time = 0;
        // Deletes pictures left from an earlier session so they are not sent with the first new
        // alert.
        clearPictures();
        startCheck();
    }

    /**
     * Starts the check again if stop() cancelled it.
     */
    void alert() {
        // Each call restarts the 10-second wait, so alerts less than 10 s apart keep postponing
        // the send.
        alert_time = System.currentTimeMillis();
        if (mTimer == null) {
            startCheck();
        }
    }

    private void startCheck() {
        mTimer = new Timer();
        // The first check runs after 5000 ms and then one runs every 1000 ms, on the Timer's own
        // thread.
        mTimer.schedule( new CheckAlert(), 5000, 1000 );
    }

    void stop(){
        // Zero makes any tick that still runs skip sending.
        alert_time = 0;
        if (mTimer != null) {
            mTimer.cancel();
            // Null tells alert() to build a new Timer, because a cancelled Timer cannot schedule
            // tasks again.
            mTimer = null;
        }
    }

    class CheckAlert extends TimerTask {
        public void run() {
            sendAlerts();
        }
    }

    private void clearPictures(){
        String path = sm.getFilesPath();
        File  pathFile = new File(path);
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        File[] files = pathFile.listFiles();
        if (files != null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private void sendAlerts(){
        // Example: an alert at t=100000 ms makes the ticks up to 110000 skip; the tick at 111000
        // (elapsed 11000 > 10000) sends.
        if ((alert_time != 0) && ((System.currentTimeMillis() - alert_time) > 10000 )){
            String path = sm.getFilesPath();
            File  pathFile = new File(path);
            File[] files = pathFile.listFiles();
            if (files != null) {
                // Each picture is uploaded; the notices go out once, with the first picture.
                boolean notified = false;
                for (File file : files) {
                    // Subfolders are skipped, and so are their contents.
                    if (file.isFile()) {
                        if (Preference.isUseFTP) {
                            sendOnFTP(file);
                        }
                        if (Preference.isUsePOST) {
                            sendOnPOST(file.getAbsolutePath());
                        }
                        if (Preference.isUseEmail && !notified) {
                            // The SMS text is also used as the email body and the Telegram
                            // message.
                            sendEmail(Preference.emailAddress, Preference.smsMessage);
                        }
                        if (Preference.isUseSMS && !notified) {
                            sendSMS(Preference.smsNumber, Preference.smsMessage);
                        }
                        if (Preference.isUseTelegram && !notified) {
                            sendTelegram(Preference.telegramToken, Preference.telegramChatId, Preference.smsMessage);
                        }
                        // This is set after the first file whether or not any notice channel is
                        // on; with no files, no notices go out at all.
                        notified = true;

                    }
                }
            }
            // The reset also runs when the folder listing fails, so one alert never leads to a
            // second attempt.
            alert_time = 0;
        }

    }


    private void sendOnFTP(File file){
        try {
            // get() blocks the timer thread; a timeout ends only the wait, not the upload.
            new SendOnFTP(file).execute().get(60, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
    }

    private void sendOnPOST(String path){
        try {
            Log.addLog("alert_send_post");
            // The server goes first and the picture path second; this route never deletes the
            // picture, so only a stored FTP upload removes one before the next Alert is built.
            new HttpsPOSTSendPicture().execute(Preference.postServer, path).get(60, TimeUnit.SECONDS);
            Log.addLog("alert_send_post_ok");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
    }


    private void sendSMS(String num, String message){
        SmsManager sm = SmsManager.getDefault();
        // No sent or delivery intents are passed, so the outcome is not reported back.
        sm.sendTextMessage(num, null, message, null, null);
    }


    private void sendEmail(String to, String message){
        Log.addLog("alert_send_email");
        // The service stays null until Auth has built it, and then the email is skipped.
        Gmail service = Auth.getService();

        if(service!=null) {
            try {
                MimeMessage mi = createEmail(to, C.APPLICATION_NAME, message);
                sendMessage(service, mi);
            } catch (MessagingException | IOException e) {
                // Deleting the saved tokens makes the next Auth run ask for authorization again.
                SomeMethods.removeDir(sm.localFileName(C.TOKENS_DIRECTORY_PATH));
            }
        }
    }

    void sendMessage(Gmail service, MimeMessage email) throws MessagingException, IOException {
        Message message = createMessageWithEmail(email);
        // "me" is the Gmail API alias for the authorized account.
        service.users().messages().send("me",message).execute();
    }

    Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        // Gmail's raw field takes the whole RFC 822 message in URL-safe Base64.
        String encodedEmail = Base64.encodeBase64URLSafeString(buffer.toByteArray());
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    MimeMessage createEmail(String to, String subject,String bodyText)
            throws MessagingException {
        Properties props = new Properties();
        // Empty properties are enough here, because the session only builds the message and Gmail
        // sends it.
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage email = new MimeMessage(session);
        email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);
        email.setText(bodyText);
        return email;
    }


    private void sendTelegram(String token, String chatId, String message){
        // Only the message is URL-encoded; the token and chat id are inserted as given, and the
        // request is not awaited.
        String url = String.format(Locale.US, "https://api.telegram.org/bot%s/sendMessage?chat_id=%s&text=%s",token,chatId,Uri.encode(message));
        new GET_request().execute(url);
    }


    /**
     * The String params are unused; the file comes in through the constructor.
     */
    static class SendOnFTP extends AsyncTask<String, Void, Void> {

        File mFile;

        SendOnFTP(File file){
            mFile = file;
        }

        @Override
        protected Void doInBackground(String... params) {
            FTPClient ftpClient = new FTPClient();
            try (FileInputStream fis = new FileInputStream(mFile)) {
                String name = mFile.getName();

                ftpClient.connect(Preference.ftpServer);

                if (ftpClient.login(Preference.ftpLogin, Preference.ftpPassword)) {

                    // In passive mode the client opens the data connection, which works when the
                    // device cannot accept incoming connections.
                    ftpClient.enterLocalPassiveMode();
                    // Binary mode keeps the image bytes unchanged in transit.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    // The result is ignored, so if the directory change fails the file is stored
                    // in the current directory after login.
                    ftpClient.changeWorkingDirectory(Preference.ftpPath);

                    boolean stored = ftpClient.storeFile(name, fis);
                    fis.close();
                    ftpClient.logout();
                    ftpClient.disconnect();
                    // A refused picture stays for the next alert.
                    if (stored) {
                        //noinspection ResultOfMethodCallIgnored
                        mFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // This covers exits where the connection was opened but the disconnect above
                    // never ran.
                    if (ftpClient.isConnected()) ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }


}
