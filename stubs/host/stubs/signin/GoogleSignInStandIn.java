// Stand-in for the Google sign-in service (Google Play services + SignInHubActivity), which is not on this machine: answers the app's pending sign-in request in a Robolectric test.
package stubs.signin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * GoogleSignInClient.getSignInIntent() starts the library's SignInHubActivity, which asks Google
 * Play services and then returns to the app either RESULT_OK with the account under
 * "googleSignInAccount", or RESULT_CANCELED with a Status under "googleSignInStatus".
 * GoogleSignIn.getSignedInAccountFromIntent reads exactly these extras. The methods here play
 * that part for the activity's latest request. (The real hub also saves the account as the last
 * signed-in one; the app never reads that back, so it is not done here.)
 *
 * play-services-auth 17.0.0 has no public way to build a GoogleSignInAccount for an e-mail, so
 * the account comes from GoogleSignInAccount.zaa(String json), the library's own (obfuscated,
 * public static) reader of its saved-account JSON. The scopes the app asked for are read from
 * the request's SignInConfiguration with its (obfuscated) zzm() and granted.
 */
public final class GoogleSignInStandIn {
    private static final String HUB = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    private GoogleSignInStandIn() {
    }

    /** Signs in as email / displayName, with an account id made from the e-mail. */
    public static GoogleSignInAccount answer(Activity activity, String email, String displayName) {
        return answer(activity, email, displayName, idFor(email));
    }

    /** Signs in as email / displayName / id: RESULT_OK with the account. Returns the account. */
    public static GoogleSignInAccount answer(Activity activity, String email, String displayName, String id) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        IntentForResult request = pendingRequest(shadow);
        GoogleSignInOptions options = requestedOptions(request.intent);
        GoogleSignInAccount account = account(email, displayName, id, options);
        Intent data = new Intent();
        data.putExtra("googleSignInAccount", account);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
        return account;
    }

    /**
     * Fails the sign-in: RESULT_CANCELED with Status(statusCode), so that
     * getSignedInAccountFromIntent's task fails with ApiException(statusCode), e.g. 12501 when
     * the user backs out, 12500 for a sign-in failure, 7 for a network error.
     */
    public static void fail(Activity activity, int statusCode) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        IntentForResult request = pendingRequest(shadow);
        Intent data = new Intent();
        data.putExtra("googleSignInStatus", new Status(statusCode));
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, data);
    }

    /** Takes the activity's latest startActivityForResult, which must be a sign-in request. */
    private static IntentForResult pendingRequest(ShadowActivity shadow) {
        IntentForResult next = shadow.peekNextStartedActivityForResult();
        ComponentName target = next == null ? null : next.intent.getComponent();
        if (target == null || !HUB.equals(target.getClassName())) {
            throw new IllegalStateException("No pending Google sign-in request; the latest activity started for a result is "
                    + (next == null ? "none" : next.intent.toString()));
        }
        return shadow.getNextStartedActivityForResult();
    }

    /** The GoogleSignInOptions the app asked with, from the request's "config" bundle. */
    private static GoogleSignInOptions requestedOptions(Intent request) {
        Bundle config = request.getBundleExtra("config");
        if (config == null) {
            return null;
        }
        config.setClassLoader(SignInConfiguration.class.getClassLoader());
        SignInConfiguration configuration = config.getParcelable("config");
        return configuration == null ? null : configuration.zzm();
    }

    private static GoogleSignInAccount account(String email, String displayName, String id, GoogleSignInOptions options) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("email", email);
            json.put("displayName", displayName);
            json.put("obfuscatedIdentifier", id);
            // an hour from now, in seconds, like a fresh sign-in
            json.put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000L + 3600L));
            JSONArray scopes = new JSONArray();
            // Every requested scope is granted, while the real service grants only what the user
            // agrees to.
            if (options != null) {
                for (Scope scope : options.getScopes()) {
                    scopes.put(scope.getScopeUri());
                }
            }
            json.put("grantedScopes", scopes);
            return GoogleSignInAccount.zaa(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stable 21-digit number for the e-mail, shaped like a Google account id. */
    private static String idFor(String email) {
        // The id comes from a hash of the e-mail and is not one Google assigned.
        long h = 1125899906842597L;
        for (int i = 0; i < email.length(); i++) {
            h = 31 * h + email.charAt(i);
        }
        String digits = "1" + String.format("%020d", h & Long.MAX_VALUE);
        return digits.substring(0, 21);
    }
}
