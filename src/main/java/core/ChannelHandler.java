/*
 * Answers one method, computePlatformResolvedLocale, on a handler made with kind 27. The argument
 * list of locale tags is parsed, the target LocaleHelper picks the best match, and that match's
 * language tag is returned, or null when findBestLocale returns null. Any other method or kind
 * gets notImplemented.
 */
package core;

import app.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import messaging.MethodCall;
import messaging.MethodCallHandler;

import reply.MethodResult;

/** Handler of the localization channel (kind 27): resolves the best of the supported locales. */
public final class ChannelHandler implements MethodCallHandler {
    public final int kind;
    public final Object target;

    public ChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        if (kind == 27 && call.method.equals("computePlatformResolvedLocale")) {
            ArrayList<Locale> supported = new ArrayList<>();
            // The arguments must be a list of strings, or the casts throw.
            for (Object tag : (List<?>) call.arguments) {
                supported.add(LocaleHelper.parseLocaleTag((String) tag));
            }
            Locale best = ((LocaleHelper) target).findBestLocale(supported);
            result.success(best != null ? best.toLanguageTag() : null);
            return;
        }
        result.notImplemented();
    }
}
