/*
 * Robolectric tests of connection handling, run against the ChatServer set up by IMTestSupport:
 * init binding the service, connect and disconnect with their status reports and error codes, the
 * heartbeat alarm, reconnecting after the server closes the socket, waiting for connectivity, and
 * the services' own start-up paths. Each test starts from newProcess, so statics from earlier
 * tests do not leak in. Status changes are captured by watchStatus into the seen list, and the
 * main looper is advanced only through waitUntil and idle.
 */
package cn.bmob.newim;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ConnectChangeReceiver;
import cn.bmob.newim.core.ConnectionStatus;
import cn.bmob.newim.core.aidl.IConnect;
import cn.bmob.newim.core.service.BmobIMService;
import cn.bmob.newim.core.service.NotifyService;
import cn.bmob.newim.core.service.ReConnectService;
import cn.bmob.newim.listener.ConnectStatusChangeListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.util.Utils;
import cn.bmob.v3.exception.BmobException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.bmob.newim.IMTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Statuses in the order the listener reported them; JUnit builds a new instance per test, so
     * the list starts empty each time.
     */
    private final List<ConnectionStatus> seen = new ArrayList<>();

    /**
     * Registered after connect where a test calls it, so seen holds only the changes that follow.
     */
    private void watchStatus(BmobIMClient client) {
        client.setOnConnectStatusChangeListener(new ConnectStatusChangeListener() {
            @Override
            public void onChange(ConnectionStatus status) {
                seen.add(status);
            }
        });
    }

    @Test
    public void initBindsTheServiceWhichInitialisesTheClient() throws Exception {
        Application app = newProcess();
        assertNotNull(init(app));
        boolean registered = false;
        // Searches every receiver registered on the app for a ConnectChangeReceiver; the flag
        // stays false if none is found.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            registered |= w.getBroadcastReceiver() instanceof ConnectChangeReceiver;
        }
        assertTrue("onServiceConnected registers the network receiver", registered);
    }

    @Test
    public void initWithoutAppKeyThrows() throws Exception {
        Application app = newProcess();
        // Removes the app key from the package's manifest meta-data, so init finds none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("Bmob_APP_KEY");
        try {
            BmobIM.init(app);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Bmob_APP_KEY"));
        }
        // A failed init must leave no client singleton behind.
        assertNull(BmobIMClient.getInstance());
    }

    @Test
    public void connectAuthenticatesAndReportsTheUid() throws Exception {
        BmobIMClient client = init(newProcess());
        watchStatus(client);
        assertNull(connect("conn-alice"));
        // Exactly two reports, in this order; anything extra or missing fails the comparison.
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), seen);
        assertEquals("conn-alice", client.getCurrentUid());
    }

    @Test
    public void connectErrorsReachTheListenerWithTheirCodes() throws Exception {
        init(newProcess());
        assertEquals(21002, connect("").getErrorCode());

        Application app = newProcess();
        // The ChatServer only knows APP_KEY, so with a different manifest key authentication is
        // refused by the server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("Bmob_APP_KEY", "another-key");
        BmobIMClient client = init(app);
        assertEquals(20201, connect("conn-wrong-key").getErrorCode());
        // After the refused login the client is left disconnected, not retrying.
        assertEquals(ConnectionStatus.DISCONNECT, client.getCurrentConnectStatus());
    }

    @Test
    public void disconnectClosesTheSocketAndForgetsTheUid() throws Exception {
        BmobIMClient client = connected("conn-bye");
        client.disConnect();
        // reset() sets the status, then clears the uid
        waitUntil(() -> client.getCurrentUid().isEmpty());
        assertEquals(ConnectionStatus.DISCONNECT, client.getCurrentConnectStatus());
        // Once disconnected, a send fails through its listener instead of being queued.
        assertEquals(21003, sendFailsWhileDisconnected(client));
    }

    private int sendFailsWhileDisconnected(BmobIMClient client) {
        // 0 stands for "no answer yet"; any error code the listener reports is nonzero and ends
        // the wait.
        final int[] code = {0};
        BmobIMMessage msg = new BmobIMMessage();
        client.sendMessage(msg, new MessageListener() {
            @Override
            public void done(BmobException e) {
                code[0] = e.getErrorCode();
            }
        });
        waitUntil(() -> code[0] != 0);
        return code[0];
    }

    @Test
    public void heartbeatAlarmStartsTheServiceWhichSendsAHandshake() throws Exception {
        connected("conn-beat");
        Application app = (Application) BmobIM.appContext;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Connecting scheduled a repeating heartbeat alarm every 30000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(30000, alarm.getIntervalMs());
        // Firing sends the alarm's intent, which starts BmobIMService; nextStarted then takes that
        // start from the queue.
        alarms.fireAlarm(alarm);
        Intent start = nextStarted(app, BmobIMService.class);

        // Cleared so that logged only finds lines written after this service start.
        ShadowLog.clear();
        // Runs onCreate and then onStartCommand with the intent the alarm produced.
        ServiceController<BmobIMService> service = Robolectric.buildService(BmobIMService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // nextStarted consumes the start queue, so NotifyService must have been started after the
        // BmobIMService start taken above.
        assertNotNull(nextStarted(app, NotifyService.class));
        waitUntil(() -> logged("handshakeReply success"));

        // Cancelling the heartbeat must remove the only scheduled alarm.
        Utils.cancelHeartbeatTask(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** The next start of that service among those the app asked for. */
    private static Intent nextStarted(Application app, Class<?> service) {
        // Starts of other services are taken off the queue and dropped on the way, so each call
        // only sees what earlier calls left.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private static boolean logged(String text) {
        // Substring match on any message under the BmobIM tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BmobIM")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void socketClosedByTheServerConnectsAgain() throws Exception {
        BmobIMClient client = connected("conn-kicked");
        watchStatus(client);
        // a second login of the same user makes the server close the client's socket
        new Peer("conn-kicked").close();
        // Both conditions are needed: seeing CONNECTING proves a reconnect happened, and the
        // current status shows it finished.
        waitUntil(() -> seen.contains(ConnectionStatus.CONNECTING) && client.getCurrentConnectStatus() == ConnectionStatus.CONNECTED);
        assertEquals("conn-kicked", client.getCurrentUid());
    }

    @Test
    public void withoutNetworkTheStatusWaitsForTheConnectivityBroadcast() throws Exception {
        BmobIMClient client = connected("conn-offline");
        watchStatus(client);
        Application app = (Application) BmobIM.appContext;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        new Peer("conn-offline").close();
        // With no active network the client reports NETWORK_UNAVAILABLE instead of reconnecting
        // straight away.
        waitUntil(() -> client.getCurrentConnectStatus() == ConnectionStatus.NETWORK_UNAVAILABLE);

        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast, delivered by idle, makes the registered receiver start
        // ReConnectService.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        Intent reconnect = nextStarted(app, ReConnectService.class);
        // Runs the intent service's handler once on this thread with the intent the receiver used.
        Robolectric.buildIntentService(ReConnectService.class, reconnect).create().handleIntent();
        waitUntil(() -> client.getCurrentConnectStatus() == ConnectionStatus.CONNECTED);
        assertEquals("conn-offline", client.getCurrentUid());
    }

    @Test
    public void servicesBindStopAndRestartTheClient() throws Exception {
        Application app = newProcess();
        BmobIMService service = Robolectric.setupService(BmobIMService.class);
        // Binding returns the IConnect stub that init relies on.
        assertTrue(service.onBind(new Intent()) instanceof IConnect.Stub);

        ServiceController<NotifyService> notify = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        // NotifyService stops itself after handling a start command.
        assertTrue(shadowOf(notify.get()).isStoppedBySelf());

        // the system restarted the service in a new process: its time-tick receiver starts the client
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BmobIMService.class), service.onBind(null));
        // The time tick broadcast runs on the main looper through idle, after which a client
        // instance must exist.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertNotNull(BmobIMClient.getInstance());
    }
}
