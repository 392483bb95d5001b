// Stand-in for Google's sign-in service: that service is not rebuilt. It asks for the e-mail of the
// Google account in a plain dialog and hands back the token "google:<email>", which the backend
// replacement (stubs/backend) accepts as a Google token.
package signin;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class GoogleSignIn {

    /** Receives the chosen account: its e-mail, first name (none here) and token. */
    public interface Listener {
        void onSignedIn(String email, String firstName, String token);
    }

    private GoogleSignIn() {
    }

    /** Shows the account dialog; nothing is handed back when it is cancelled or left empty. */
    public static void signIn(Context context, Listener listener) {
        EditText email = new EditText(context);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint("Google account e-mail");
        new AlertDialog.Builder(context)
                .setTitle("Sign in with Google")
                .setView(email)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String address = email.getText().toString().trim();
                    if (!address.isEmpty()) listener.onSignedIn(address, null, "google:" + address);
                })
                .show();
    }
}
