package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

public class ReportActivityTest extends ServerBase {

    @Test
    public void routeListOpensThePositionOfARow() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("deviceId", "1").putExtra("start", "2025-06-02T00:00:00Z")
                .putExtra("end", "2025-06-03T00:00:00Z").putExtra("type", "Route").putExtra("DeviceName", "Van 1");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        final ListView route = report.findViewById(R.id.txtRoutView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return route.getAdapter() != null;
            }
        });
        assertEquals(4, route.getCount());
        route.performItemClick(route.getAdapter().getView(1, null, route), 1, 1);
        intent = shadowOf(report).getNextStartedActivity();
        assertEquals(StopPosition.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("posId"));
        assertEquals("Van 1", intent.getStringExtra("name"));
    }
}
