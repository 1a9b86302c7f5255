package cn.bmob.newim;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.ConnectionStatus;
import cn.bmob.newim.listener.ConnectStatusChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.bmob.newim.IMTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void connectAuthenticatesAndReportsTheUid() throws Exception {
        BmobIMClient client = init(newProcess());
        final List<ConnectionStatus> seen = new ArrayList<>();
        client.setOnConnectStatusChangeListener(new ConnectStatusChangeListener() {
            @Override
            public void onChange(ConnectionStatus status) {
                seen.add(status);
            }
        });
        assertNull(connect("conn-alice"));
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), seen);
        assertEquals("conn-alice", client.getCurrentUid());
    }
}
