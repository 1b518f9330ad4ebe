/*
 * Checks how ServerDescription keeps track of hosts and how it starts a connection. The first test
 * shows that addHost leaves out a host matching the primary even when its case differs, and that
 * pickHost returns each other host once. The second test points the primary at a closed port and
 * adds a StandIn server as the only other host. It then expects applyTo to fall through to that
 * server, and readVersion to fill in the version it reports.
 */
package com.ellefen.cloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ellefen.cloud.adapter.StandIn;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireConnection;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ServerDescriptionTest {
    @Test
    void addHostLeavesOutThePrimaryAndPickHostHandsEachOutOnce() {
        ServerDescription description= new ServerDescription();
        description.setPrimaryHost("a:1");
        description.addHost("A:1");
        description.addHost("b:1");
        description.addHost("c:1");

        Set<String> picked= new HashSet<String>();
        picked.add(description.pickHost());
        picked.add(description.pickHost());

        assertEquals(Set.of("b:1", "c:1"), picked);
        // Once both non-primary hosts have been handed out, pickHost has nothing left and gives
        // null.
        assertNull(description.pickHost());
    }

    @Test
    void applyToPassesOverAnUnreachableHostAndReadVersionAsksTheServer() throws Exception {
        int closedPort;
        // Binding to port 0 lets the system choose a free port, and closing the socket at once
        // leaves that port with nothing listening, so a connection to the primary should be
        // refused.
        try (ServerSocket socket= new ServerSocket(0)) {
            closedPort= socket.getLocalPort();
        }
        try (StandIn server= new StandIn()) {
            ServerDescription description= new ServerDescription();
            description.setPrimaryHost("127.0.0.1:" + closedPort);
            description.addHost("127.0.0.1:" + server.port);
            description.setConnectTimeout(1000);
            WireConnection connection= new WireConnection("shop");

            description.applyTo(connection);
            description.readVersion(connection);

            assertEquals("127.0.0.1:" + server.port, description.getHost());
            assertEquals(40000, description.getVersionNumber());
            connection.close();
        }
    }
}
