// Stand-in for the sign-in library's result delivery: hands the result to the activity.
package activity;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public final class ResultDispatch implements Runnable {
    public final ActivityResultData data;
    public final SignInHubActivity activity;

    public ResultDispatch(ActivityResultData data, SignInHubActivity activity) {
        this.data = data;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.result = data;
    }
}
