/*
 * Tests the two parts of NotificationListActivity. In the list of notifications, each row's switch
 * updates the always flag of just that notification on the server. The sound switches store their
 * states through Utils as "Yes" or "No". The first test forces a row to be rebound to another
 * notification, so a reused row must not write to the one it showed before. stored looks
 * notifications up in server.data() to check what the server received.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;
import com.rallato.rallato.Service.NotificationServiceTest;
import com.rallato.rallato.Utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class NotificationListActivityTest extends ServerBase {

    /**
     * Gives the second notification an alarms attribute, so the test can check that its update
     * sends the attributes back unchanged.
     */
    @Override
    protected void prepare(ObjectNode data) {
        ((ObjectNode) data.get("notifications").get(1).get("attributes")).put("alarms", "sos");
    }

    /**
     * Searches the server's notifications one by one by id and returns null when none matches.
     */
    private JsonNode stored(int id) {
        for (JsonNode notification : server.data().get("notifications")) {
            if (notification.get("id").asLong() == id) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void switchPutsOnlyItsNotificationWithItsAttributes() throws Exception {
        final NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
            }
        });
        // Measuring and laying out the list by hand makes the RecyclerView create and bind row
        // views, which findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        assertEquals("ignitionOn", ((TextView) holder.itemView.findViewById(R.id.Name)).getText().toString());
        assertTrue(((Switch) holder.itemView.findViewById(R.id.SwitchBtn)).isChecked());
        // The row is reused for geofenceEnter (always off): ignitionOn must stay untouched.
        list.getAdapter().bindViewHolder(holder, 1);
        assertEquals("true", activity.notificationLists.get(0).getAlways());
        Switch geofenceEnter = holder.itemView.findViewById(R.id.SwitchBtn);
        assertFalse(geofenceEnter.isChecked());
        geofenceEnter.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(2).get("always").asBoolean();
            }
        });
        // The update carries the whole notification, so attributes and notificators keep their
        // stored values and notification 1 stays on.
        assertEquals("sos", stored(2).get("attributes").get("alarms").asText());
        assertEquals("web", stored(2).get("notificators").asText());
        assertTrue(stored(1).get("always").asBoolean());
    }

    @Test
    public void soundSwitchesStoreTheirSettings() throws Exception {
        // Stored sound settings are reset so the switches start from their defaults: sound and
        // standard on, custom off.
        NotificationServiceTest.resetPersistence();
        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        Switch sound = activity.findViewById(R.id.SwitchBtnSoundOff);
        Switch standard = activity.findViewById(R.id.SwitchBtnDefaultSound);
        Switch custom = activity.findViewById(R.id.SwitchBtnCustomSound);
        assertTrue(sound.isChecked());
        assertTrue(standard.isChecked());
        assertFalse(custom.isChecked());

        // Standard and custom exclude each other, so turning custom on turns standard off.
        custom.performClick();
        assertFalse(standard.isChecked());
        assertEquals("Yes", Utils.getCustom(activity));
        assertEquals("No", Utils.getDefault(activity));

        // Turning sound off unchecks custom and disables both choices. Turning it back on enables
        // them again but turns neither one back on.
        sound.performClick();
        assertFalse(custom.isChecked());
        assertFalse(custom.isEnabled());
        assertFalse(standard.isEnabled());
        assertEquals("No", Utils.getSound(activity));
        assertEquals("No", Utils.getCustom(activity));

        sound.performClick();
        assertTrue(custom.isEnabled());
        assertEquals("Yes", Utils.getSound(activity));
        assertEquals("No", Utils.getDefault(activity));
        assertEquals("No", Utils.getCustom(activity));
        standard.performClick();
        assertEquals("Yes", Utils.getDefault(activity));
        // Turned off by hand, each is stored off.
        standard.performClick();
        assertEquals("No", Utils.getDefault(activity));
        custom.performClick();
        custom.performClick();
        assertEquals("No", Utils.getCustom(activity));
    }
}
