/*
 * Sets up MainActivity under Robolectric. It then checks that four app channels each have a
 * handler that answers an unknown method with notImplemented. It also checks that the first call
 * sent on the localization channel is setLocale, carrying the device's first locale.
 */
package com.example.quran_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import messaging.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startSetsTheChannelsAndSendsTheLocales() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[] {"echo", "video", "decode", "azan"}) {
            Reply reply = new Reply();
            // A method name that no handler knows must fall through to notImplemented. The channel
            // name is the assertion message, so a failure names the channel.
            activity.channel("com.example.quran_app/" + name).handler.onMethodCall(new MethodCall("unknown", null), reply);
            assertTrue(name, reply.notImplemented);
        }
        List<MethodCall> sent = activity.channel("flutter/localization").invoker.sent;
        assertEquals("setLocale", sent.get(0).method);
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        // The locale goes over as a flat list in this order: language, country, script, variant.
        assertEquals(Arrays.asList(locale.getLanguage(), locale.getCountry(), locale.getScript(), locale.getVariant()),
                sent.get(0).arguments);
    }
}
