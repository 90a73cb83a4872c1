// Stand-in for the Google account sign-in (a sign-in service): the chosen account is signed in at once; requests to Google's API host go to the address in the system property "myetraining.drive.url" (default: this machine).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private static final String API_HOST = "www.googleapis.com";

    private final Context context;
    private final List<String> scopes;
    private String accountName;

    private GoogleAccountCredential(Context context, Collection<String> scopes) {
        this.context = context;
        this.scopes = new ArrayList<>(scopes);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, scopes);
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public List<String> getScopes() {
        return scopes;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(r -> {
            if (accountName == null) {
                throw new IOException("No account selected");
            }
            // The account name is the bearer value; the real credential sends an OAuth 2.0 token
            // fetched for that account.
            r.getHeaders().setAuthorization("Bearer " + accountName);
            GenericUrl url = r.getUrl();
            String target = System.getProperty("myetraining.drive.url", "http://127.0.0.1");
            // Calls to the API host go to the target address instead; the real credential leaves
            // request URLs alone.
            if (API_HOST.equals(url.getHost())) {
                URL to = new URL(target);
                url.setScheme(to.getProtocol());
                url.setHost(to.getHost());
                url.setPort(to.getPort());
            }
        });
    }
}
