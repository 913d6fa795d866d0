/*
 * Robolectric tests of ImmobilizerActivity, which sends a command chosen by device, model and
 * command to the fixture server. prepare empties the device list for noDevice tests. send picks
 * the three spinners, lays the screen out so the selections take effect, fills the custom text
 * when given, presses send and waits for a new stored command and for the screen to close. The
 * tests check the stored command's device id, type and data.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rallato.rallato.Fragment.DevicesFragmentTest;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class ImmobilizerActivityTest extends ServerBase {

    @Rule
    public TestName name = new TestName();

    // The user has no devices in noDevice* tests.
    @Override
    protected void prepare(ObjectNode data) {
        // devices is replaced by an empty array.
        if (name.getMethodName().startsWith("noDevice")) {
            data.putArray("devices");
        }
    }

    @Test
    public void noDeviceAsksForOne() throws Exception {
        final ImmobilizerActivity activity = Robolectric.buildActivity(ImmobilizerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A set adapter on the commands spinner shows the screen has finished loading.
                return ((Spinner) activity.findViewById(R.id.commands)).getAdapter() != null;
            }
        });
        // Sending with no device selected only shows a toast.
        activity.findViewById(R.id.button1).performClick();
        assertEquals(activity.getString(R.string.please_select_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsTheModelsStopCommandOrTheCustomText() throws Exception {
        MainActivity main = DevicesFragmentTest.main(R.id.setting);
        // The settings screen's Immobilizer row starts this activity.
        main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView().findViewById(R.id.Immobilizer).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImmobilizerActivity.class.getName(), intent.getComponent().getClassName());

        // Device item 1, model item 1 and command item 1 store a custom command for device 2 with
        // data "RELAY,1#".
        ImmobilizerActivity activity = send(intent, 1, 1, 1, null);
        assertTrue(activity.isFinishing());
        JsonNode command = server.data().get("commands").get(0);
        assertEquals(2, command.get("deviceId").asLong());
        assertEquals("custom", command.get("type").asText());
        assertEquals("RELAY,1#", command.get("attributes").get("data").asText());

        // Device item 2, model 4 and command item 2 show the custom field, and its text is sent as
        // is for device 3.
        send(intent, 2, 4, 2, "setdigout 0");
        command = server.data().get("commands").get(1);
        assertEquals(3, command.get("deviceId").asLong());
        assertEquals("setdigout 0", command.get("attributes").get("data").asText());
    }

    // Picks device, model and command as a user does and sends, with the text for "Custom".
    private ImmobilizerActivity send(Intent intent, int device, int model, int command, String text) throws Exception {
        final ImmobilizerActivity activity = Robolectric.buildActivity(ImmobilizerActivity.class, intent).setup().get();
        final Spinner devices = activity.findViewById(R.id.selectDevice);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return devices.getAdapter() != null;
            }
        });
        // Three devices are listed.
        assertEquals(3, devices.getAdapter().getCount());
        devices.setSelection(device);
        ((Spinner) activity.findViewById(R.id.selectModel)).setSelection(model);
        ((Spinner) activity.findViewById(R.id.commands)).setSelection(command);
        // Measures and lays out the whole window at 800 x 1600, so the spinners act on their
        // selections.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1600);
        // Runs the selection callbacks the layout posted, which show or hide the custom field.
        shadowOf(Looper.getMainLooper()).idle();
        EditText custom = activity.findViewById(R.id.custom_command);
        // The field is shown only when the custom text is passed, and hidden otherwise.
        assertEquals(text == null ? View.GONE : View.VISIBLE, custom.getVisibility());
        if (text != null) {
            custom.setText(text);
        }
        // The count before sending, so the wait below checks that a new command has arrived.
        final int sent = server.data().get("commands").size();
        activity.findViewById(R.id.button1).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the command has been stored and the screen is closing.
                return server.data().get("commands").size() > sent && activity.isFinishing();
            }
        });
        return activity;
    }
}
