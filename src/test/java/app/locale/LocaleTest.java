/*
 * Tests the flutter/localization channel and its helpers. It covers the locale list the activity
 * sends to Dart after a configuration change and the answer to computePlatformResolvedLocale. It
 * also covers how LocaleHelper parses underscore tags, and the bounded random numbers and
 * per-thread Random from LocaleSupport and RandomProvider.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import app.support.LocaleSupport;
import app.support.RandomProvider;

import com.example.quran_app.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import messaging.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import platform.BuildInfo;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
    @Test
    public void localesAreSentAgainOnAConfigurationChange() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration changed = new Configuration(controller.get().getResources().getConfiguration());
        changed.setLocales(new android.os.LocaleList(Locale.forLanguageTag("fr-FR"), Locale.forLanguageTag("zh-Hant-TW")));
        controller.configurationChange(changed);
        // The invoker records the calls sent to Dart; two are expected, so the one caused by the
        // change is the second.
        List<MethodCall> sent = controller.get().channel("flutter/localization").invoker.sent;
        assertEquals(2, sent.size());
        // Each locale becomes four strings: language, country, script and variant. fr-FR has no
        // script or variant, and zh-Hant-TW gives zh, TW, Hant and an empty variant.
        assertEquals(Arrays.asList("fr", "FR", "", "", "zh", "TW", "Hant", ""), sent.get(1).arguments);
    }

    Object resolve(MainActivity activity, String... supported) throws Exception {
        Reply reply = new Reply();
        activity.channel("flutter/localization").handler.onMethodCall(
                new MethodCall("computePlatformResolvedLocale", Arrays.asList(supported)), reply);
        // Reads the value without waiting, which works when the handler replies before it returns.
        return reply.notImplemented ? "notImplemented" : reply.value;
    }

    @Test
    public void theChannelAnswersTheBestSupportedLocale() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the test's default locale en-US, the exact match wins over the first entry, and an
        // underscore tag in the list is accepted.
        assertEquals("en-US", resolve(activity, "fr-FR", "en-US", "zh_Hant_TW"));
        // Without an exact match, en-GB is chosen for sharing the language; with no English entry,
        // the first one, fr-FR, is returned.
        assertEquals("en-GB", resolve(activity, "fr-FR", "en-GB"));
        assertEquals("fr-FR", resolve(activity, "fr-FR", "de-DE"));
        Reply reply = new Reply();
        activity.channel("flutter/localization").handler.onMethodCall(new MethodCall("other", null), reply);
        assertTrue(reply.notImplemented);
    }

    @Test
    public void parseLocaleTagReadsScriptAndRegion() {
        // Underscores separate the language, script and region parts.
        Locale locale = LocaleHelper.parseLocaleTag("zh_Hant_TW");
        assertEquals("zh", locale.getLanguage());
        assertEquals("Hant", locale.getScript());
        assertEquals("TW", locale.getCountry());
    }

    @Test
    public void randomSourceGivesBoundedNumbersAndARandomPerThread() throws Exception {
        assertEquals(Integer.valueOf(35), BuildInfo.sdkVersion);
        for (int i = 0; i < 100; i++) {
            // Every draw must lie in the range 0 to 6.
            int n = LocaleSupport.helper.nextInt(7);
            assertTrue(n >= 0 && n < 7);
        }
        RandomProvider provider = new RandomProvider();
        Random mine = provider.currentRandom();
        // Repeated calls on one thread return the same Random, while another thread gets a
        // different instance.
        assertSame(mine, provider.currentRandom());
        Random[] other = new Random[1];
        Thread thread = new Thread(() -> other[0] = provider.currentRandom());
        thread.start();
        thread.join();
        assertNotSame(mine, other[0]);
        int n = provider.nextInt(5);
        assertTrue(n >= 0 && n < 5);
    }
}
