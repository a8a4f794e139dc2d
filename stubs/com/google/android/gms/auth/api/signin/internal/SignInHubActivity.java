// Stand-in for the sign-in library's hub activity; result records the result it was handed.
package com.google.android.gms.auth.api.signin.internal;

import activity.ActivityResultData;

public final class SignInHubActivity {
    public static final class Dispatcher {
        public void post(Runnable delivery) {
            delivery.run();
        }
    }

    public final Dispatcher handler = new Dispatcher();
    public ActivityResultData result;
}
