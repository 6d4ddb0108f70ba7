/*
 * Obtains Gmail send access in the background and keeps the built client in the static service
 * field, which Alert reads through getService(). getCredentials loads the OAuth client secret from
 * the app's assets, then reuses tokens saved in the tokens folder or, when there are none, opens a
 * browser and waits on a local port for the authorization code. On success Preference.isAuthGoogle
 * is set; on an IOException, service keeps whatever value it had before.
 */
package com.welralix.camsecure;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.gmail.Gmail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class Auth extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> weakContext;
    /**
     * Shared by all instances, and null until a run succeeds.
     */
    static Gmail service;

    Auth(Context context) {
        weakContext = new WeakReference<>(context);
    }

    public static Gmail getService() {
        return service;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
            service = new Gmail.Builder(HTTP_TRANSPORT, C.JSON_FACTORY, getCredentials(HTTP_TRANSPORT))
                    .setApplicationName(C.APPLICATION_NAME)
                    .build();
            Preference.isAuthGoogle = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Credential getCredentials(NetHttpTransport HTTP_TRANSPORT) throws IOException {
        final InputStream in = weakContext.get().getAssets().open("client_secret.json");
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(C.JSON_FACTORY, new InputStreamReader(in));
        in.close();
        String path = new SomeMethods(weakContext.get()).localFileName(C.TOKENS_DIRECTORY_PATH);

        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, C.JSON_FACTORY, clientSecrets, C.SCOPES)
                .setDataStoreFactory(new FileDataStoreFactory(new File(path)))
                .setAccessType("offline")
                .build();

        // The browser redirect comes back to this local port, where the receiver captures the
        // code.
        LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();
        AuthorizationCodeInstalledApp app = new AuthorizationCodeInstalledApp(flow, receiver) {
            @Override
            protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) {
                String uri = authorizationUrl.build();
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Opens the consent page in a browser app through an intent.
                weakContext.get().startActivity(open);
            }
        };
        // Loads the saved credential for "user" if the store has one; otherwise this background
        // thread blocks until the code arrives.
        return app.authorize("user");
    }

}
