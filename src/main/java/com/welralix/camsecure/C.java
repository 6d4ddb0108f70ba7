/*
 * Holds the app's shared constants: preference keys, request codes, file names, model download
 * settings and Gmail OAuth settings.
 */
package com.welralix.camsecure;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.GmailScopes;

import java.util.Collections;
import java.util.List;

class C {

    /**
     * These pieces build multipart form data: each part starts with TWO_HYPHENS + BOUNDARY +
     * LINE_END.
     */
    static final String TWO_HYPHENS = "--";
    static final String BOUNDARY =  "*the*boundary*";
    static final String LINE_END = "\r\n";
    /**
     * A model file name is appended to this base to form its download URL, for example URL +
     * SHAPE_LANDMARKS.
     */
    static final String URL = "http://camsecure-files.example/facerecognition";
    static final String SHAPE_LANDMARKS = "/shape_predictor_5_face_landmarks.dat";
    static final String RECOGNITION_MODEL = "/dlib_face_recognition_resnet_model_v1.dat";
    /**
     * Exact byte sizes that CheckModules compares against; a file of any other length counts as
     * missing and is downloaded again.
     */
    static final long SHAPE_LANDMARKS_LENGTH = 9150489;
    static final long RECOGNITION_MODEL_LENGTH = 22466066;
    static final String MAIN = "main";
    static final String ALERT = "alert";

    static final int CAMERA_CAPTURE = 2;
    static final int GALLERY_REQUEST = 1;
    static final String AUTHORITY = "com.welralix.camsecure.fileprovider";
    static final String STRING_FILE_FACE = "/add_face/Face.jpg";

    static final String CURRENT_CAM = "current_cam";

    static final String BACK_WIDTH = "back_width";
    static final String BACK_HEIGHT = "back_height";

    static final String FRONT_WIDTH = "front_width";
    static final String FRONT_HEIGHT = "front_height";

    /**
     * Five minutes in milliseconds: 1000*60*5 = 300000.
     */
    static final int DELAY = 1000*60*5;
    static final int _requestCode = 11;

    static final String NEW_PERSON = "New Person";
    static final String UNKNOWN = "Не распознано";

    static final String ANDROID_8_0 = "Android >= 8.0";

    static final String EMAIL = "email";
    static final String EMAIL_ADDRESS = "email_address";

    static final String SMS = "sms";
    static final String TELEGRAM = "telegram";
    static final String NUMBER = "number";
    static final String MESSAGE = "message";

    static final String TELEGRAM_CHAT_ID = "chat_id";
    static final String TELEGRAM_TOKEN = "token";

    static final String SERVER = "server";

    static final String FTP = "ftp";
    static final String LOGIN = "login";
    static final String PASSWORD = "password";
    static final String PATH = "path";

    static final String USE = "use";

    static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /**
     * Only the send scope is requested, which is all that Alert's mail notices need.
     */
    static final List<String> SCOPES = Collections.singletonList(GmailScopes.GMAIL_SEND);
    static final String APPLICATION_NAME = "Cam Secure";
    /**
     * Folder under the app's files path that holds Auth's token store; Alert deletes it after a
     * failed send.
     */
    static final String TOKENS_DIRECTORY_PATH = "/tokens";

    /**
     * These names start with "/" so they can be appended directly to a folder path.
     */
    static final String PREFERENCE_FILES_NAME = "/preference.json";
    static String ASSETS_HELP_MAIN = "help_main.txt";
    static String ASSETS_HELP_ALERT = "help_alert.txt";
    static final String PERSONS_FILES_NAME = "/persons.json";

    static final String HTTPS = "https";
    static final String POST = "POST";

    static final String DESCRIPTORS = "Descriptors";
    static final String NAME = "Name";

    static final String RECOGNIZED = "Распознование пройдено: ";

    static final int RC_HANDLE_GMS = 9001;

    static final String IS_AUTH = "is_auth";


    static final String NOISE_LEVEL = "noise_level";
    static final String DELAY_START = "delay_start";
    static final String DELAY_STOP = "delay_stop";

}
