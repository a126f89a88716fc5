package ru.pelraro.mrgservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MRGSLocationServiceTest {

    @Test
    public void locationIsSavedWhileAppIsActiveOnly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SdkTestSupport.startServer(SdkTestSupport.SECRET);
        Bundle options = new Bundle();
        options.putBoolean("locations", true);
        MRGService.service(RuntimeEnvironment.getApplication(), SdkTestSupport.delegate, SdkTestSupport.APP_ID, SdkTestSupport.SECRET, options);
        Activity activity = SdkTestSupport.startSdk();

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(55.75, 37.61));
        shadowOf(Looper.getMainLooper()).idle();
        Location last = MRGSLocationService.instance().getLastLocation();
        assertEquals(55.75, last.getLatitude(), 1e-9);
        assertEquals(37.61, last.getLongitude(), 1e-9);

        MRGService.instance().onStop(activity);
        shadowOf(manager).simulateLocation(location(1.0, 2.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55.75, MRGSLocationService.instance().getLastLocation().getLatitude(), 1e-9);

        // sent with the device data of the next session
        MRGService.instance().onStart(activity);
        SdkTestSupport.await("applicationRun with the location", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MRGSServerStandIn.Received r : SdkTestSupport.server.received()) {
                    if (r.action.equals("applicationRun") && "55.75".equals(r.post.get("latitude"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
