/*
 * Starts the SDK in onCreate with the app id, the secret and a delegate. Each delegate callback
 * goes through show, which prints it, adds it to received and appends it to the on-screen text.
 * onStart and onStop forward the activity's lifecycle to the service instance, so
 * MRGService.service must already have run in onCreate when onStart calls MRGService.instance().
 */
package ru.pelraro.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSResources;

/**
 * The example app's screen: starts the SDK and shows the server data and promo banners it gets.
 */
public class ExampleActivity extends Activity {
    static final String APP_ID = "1234";
    static final String SECRET = "example-app-secret";

    /**
     * What the delegate received, in order.
     */
    final List<String> received = new ArrayList<String>();

    private TextView output;

    private final MRGSServerData.MRGSServerDataDelegate delegate = new MRGSServerData.MRGSServerDataDelegate() {
        @Override
        public void loadServerDataDidFinished(MRGSMap servData) {
            show("ServerData " + servData);
        }

        @Override
        public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
            show("PromoBanners " + promoBanners);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MRGSResources.getLayoutByName(this, "activity_example"));
        // output is assigned before the service starts, since show dereferences it on every
        // delegate callback.
        output = (TextView) findViewById(MRGSResources.getViewIdByName(this, "example_output"));
        MRGService.service(this, delegate, APP_ID, SECRET);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        // The SDK is told first and super runs after, the reverse of onStart.
        MRGService.instance().onStop(this);
        super.onStop();
    }

    private void show(String line) {
        System.out.println("[example] " + line);
        received.add(line);
        output.append("\n" + line);
    }
}
