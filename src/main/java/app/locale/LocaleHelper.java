package app.locale;

import core.ChannelBinding;
import core.ChannelHandler;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import messaging.MethodInvoker;

import java.util.ArrayList;
import java.util.Locale;

public final class LocaleHelper {
    public final Context appContext;
    public final ChannelBinding channel;

    /**
     * Installs a new handler on the channel, replacing any handler it held before.
     */
    public LocaleHelper(final Context appContext, final ChannelBinding channel) {
        final ChannelHandler handler = new ChannelHandler(27, this);
        this.appContext = appContext;
        this.channel = channel;
        channel.handler = handler;
    }

    /**
     * Parse locale from a string representation of the tag by substituting
     * '_' to '-' and then splitting by '-' and passing it to [Locale.Builder]
     */
    public static Locale parseLocaleTag(final String tag) {
        // Example: "zh_Hant_TW" becomes language zh, script Hant, region TW. Only a four-character
        // second subtag is taken as a script, a region must be two or three characters, and any
        // later subtags are ignored. An empty tag yields a locale with no language. Subtags that
        // Locale.Builder rejects throw IllformedLocaleException.
        final Locale.Builder builder = new Locale.Builder();
        final String[] subTags = tag.replace('_', '-').split("-");
        builder.setLanguage(subTags[0]);
        int index = 1;
        if (subTags.length > index && subTags[index].length() == 4) {
            builder.setScript(subTags[index]);
            index++;
        }
        if (subTags.length > index && subTags[index].length() >= 2 && subTags[index].length() <= 3) {
            builder.setRegion(subTags[index]);
        }
        return builder.build();
    }

    public final Locale findBestLocale(final ArrayList<Locale> supportedLocales) {
        // No supported locales: lookup fails, return null.
        if (supportedLocales.isEmpty()) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each device locale adds three ranges, most specific first: zh-Hant-TW gives
            // "zh-Hant-TW", "zh", "zh-*". All ranges carry the default weight, so list order sets
            // priority. Every range of the first device locale is tried before any range of the
            // second.
            final ArrayList<Locale.LanguageRange> languageRangeList = new ArrayList<>();
            final LocaleList deviceLocales = appContext.getResources().getConfiguration().getLocales();

            for (int i = 0, len = deviceLocales.size(); i < len; i++) {
                final Locale deviceLocale = deviceLocales.get(i);
                String localeRange = deviceLocale.getLanguage();
                if (!deviceLocale.getScript().isEmpty()) {
                    localeRange += "-" + deviceLocale.getScript();
                }
                if (!deviceLocale.getCountry().isEmpty()) {
                    localeRange += "-" + deviceLocale.getCountry();
                }
                languageRangeList.add(new Locale.LanguageRange(localeRange));

                // Then the bare language code.
                final String languageCodeOnly = deviceLocale.getLanguage();
                languageRangeList.add(
                        new Locale.LanguageRange(languageCodeOnly)
                );
                // If not found, fall back on the first locale with the same language code.
                final String languageMatchRange = deviceLocale.getLanguage() + "-*";
                languageRangeList.add(
                        new Locale.LanguageRange(languageMatchRange)
                );
            }

            // Returns null when no supported locale matches any range.
            final Locale discoveredLocale = Locale.lookup(languageRangeList, supportedLocales);
            if (discoveredLocale != null) {
                return discoveredLocale;
            }

            // Default to first supported locale if match not found.
            return supportedLocales.get(0);
        }

        // Below API 26: manual device locale matching.
        final LocaleList deviceLocales = appContext.getResources().getConfiguration().getLocales();

        // Device locales are checked in preference order. The first one with any match wins, even
        // if a later device locale would match exactly.
        for (int i = 0; i < deviceLocales.size(); i++) {
            final Locale deviceLocale = deviceLocales.get(i);

            // Search for strict equality with user locales first.
            for (final Locale supportedLocale : supportedLocales) {
                if (deviceLocale.equals(supportedLocale)) {
                    return supportedLocale;
                }
            }

            // If no strict equality, match the language against the full language tag.
            for (final Locale supportedLocale : supportedLocales) {
                // This only matches supported locales that are a bare language, for example device
                // en-US against supported "en".
                if (deviceLocale.getLanguage().equals(supportedLocale.toLanguageTag())) {
                    return supportedLocale;
                }
            }

            // If still not matching, search for designator only.
            for (final Locale supportedLocale : supportedLocales) {
                // Last resort for this device locale: the first supported locale sharing the
                // language, such as en-GB for device en-US.
                if (deviceLocale.getLanguage().equals(supportedLocale.getLanguage())) {
                    return supportedLocale;
                }
            }
        }

        // When none of the above matches, use first as default.
        return supportedLocales.get(0);
    }

    /**
     * Sends the configuration's locales over the channel as flat
     * groups of language, country, script and variant.
     */
    public final void pushLocale(final Configuration config) {
        final ArrayList<Locale> userLocales = new ArrayList<>();
        final LocaleList userLocaleList = config.getLocales();
        for (int index = 0; index < userLocaleList.size(); index++) {
            userLocales.add(userLocaleList.get(index));
        }

        final ArrayList<String> serializedLocaleData = new ArrayList<>();
        for (final Locale userLocale : userLocales) {
            // Empty parts are still added, so every locale takes exactly four slots. For example,
            // en-US then fr gives [en, US, "", "", fr, "", "", ""].
            serializedLocaleData.add(userLocale.getLanguage());
            serializedLocaleData.add(userLocale.getCountry());
            serializedLocaleData.add(userLocale.getScript());
            serializedLocaleData.add(userLocale.getVariant());
        }
        ((MethodInvoker) channel.invoker).invokeMethod("setLocale", serializedLocaleData, null);
    }
}
