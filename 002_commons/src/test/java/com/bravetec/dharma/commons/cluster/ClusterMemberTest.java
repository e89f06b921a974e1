/*
 * Checks that toggling a cluster member's online state flips it on each call and announces each
 * change on the cluster member lifecycle channel. A listener registered on that channel collects
 * the published state-change payloads. The test then checks their node id, initiator and new
 * state, in order.
 */
package com.bravetec.dharma.commons.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.hp.dharma.eventchannel.EventChannel;
import com.hp.dharma.eventchannel.EventChannelListener;
import com.hp.dharma.eventchannel.impl.SingletonEventChannelManagerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.junit.Test;

public class ClusterMemberTest {

    @Test
    @SuppressWarnings("unchecked")
    public void toggleFlipsTheStateAndPublishesEachChange() throws Exception {
        final List<ClusterMemberStateChangeEvent> events = new ArrayList<ClusterMemberStateChangeEvent>();
        EventChannel<ClusterMemberEvent> channel = SingletonEventChannelManagerFactory.getInstance()
                .openChannel(ClusterMember._CLUSTER_MEMBER_LIFECYCLE_);
        EventChannelListener<ClusterMemberEvent> listener =
                (event, channelId) -> events.add((ClusterMemberStateChangeEvent) event.getPayload());
        channel.registerListener(listener, null);
        try {
            // The first toggle is expected to give OFFLINE, so a new member starts ONLINE.
            ClusterMember member = new ClusterMember("node1", new URL("http://127.0.0.1:8080/PAS"));
            DharmaAuthentication admin = new DharmaAuthentication(new UsernamePasswordAuthenticationToken("admin", null), null);
            member.toggleOnlineOfflineState(admin);
            assertEquals(ClusterMember.OFFLINE, member.getNodeState());
            // A null initiator is accepted; only the first event's initiator is checked.
            member.toggleOnlineOfflineState(null);
            assertEquals(ClusterMember.ONLINE, member.getNodeState());

            assertEquals(2, events.size());
            assertEquals("node1", events.get(0).getNodeId());
            assertSame(admin, events.get(0).getInitiator());
            assertEquals(ClusterMember.OFFLINE, events.get(0).getNewState());
            assertEquals(ClusterMember.ONLINE, events.get(1).getNewState());
        } finally {
            // Unregistering in finally removes the listener from the channel even when an
            // assertion fails.
            channel.unregisterListener(listener);
        }
    }
}
