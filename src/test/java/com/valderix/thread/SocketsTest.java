/*
 * Checks the socket threads against a real local ServerSocket. SocketConnector keeps trying the
 * configured port until something listens, then hands the connected Socket to its consumer.
 * SocketWritter sends one line and leaves the socket open. SocketReader passes each line to its
 * consumer until the stream ends or reading fails. The port property points at a free port during
 * the test and is set back once the peer is accepted.
 */
package com.valderix.thread;

import android.app.Application;

import com.valderix.Fixture;
import com.valderix.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SocketsTest {

    private final Application app = Fixture.app();

    @Test
    public void connectorRetriesAndTheSocketKeepsEveryLineUntilThePeerCloses() throws Exception {
        Properties p = Tools.getPropertyFile(app);
        String port = p.getProperty("port");
        // Binding to port 0 picks a free port. Closing it at once leaves that port unused, so the
        // connector's first attempt finds no listener.
        ServerSocket server = new ServerSocket(0);
        p.setProperty("port", "" + server.getLocalPort());
        server.close();
        List<Socket> connected = Collections.synchronizedList(new ArrayList<>());
        // nothing listens at the first attempt
        new SocketConnector(app, connected::add).start();
        Thread.sleep(500);
        server = new ServerSocket();
        // Address reuse lets the bind succeed on the port that was just closed.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(p.getProperty("port"))));
        // accept gives up after 6 s if the connector never tries again.
        server.setSoTimeout(6000);
        Socket peer = server.accept();
        p.setProperty("port", port);
        Fixture.waitFor(() -> connected.size() == 1);
        Socket client = connected.get(0);

        SocketWritter w = new SocketWritter(client, "hi\n");
        w.start();
        assertEquals("hi", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
        peer.getOutputStream().write("ok\n".getBytes());
        w.join(2000);
        // The writer must leave the client open after the exchange, since the reader below uses
        // it.
        assertFalse(client.isClosed());

        // two lines in one packet, then the peer closes: the reader passes both, one null, and ends
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        SocketReader r = new SocketReader(client, lines::add);
        r.start();
        peer.getOutputStream().write("a\nb\n".getBytes());
        peer.close();
        r.join(2000);
        assertFalse(r.isAlive());
        assertEquals(Arrays.asList("a", "b", null), lines);
        // reading a closed socket fails: the reader ends
        client.close();
        // The same, now closed, client is read again. The consumer must not be called and the
        // thread must end.
        r = new SocketReader(client, lines::add);
        r.start();
        r.join(2000);
        assertFalse(r.isAlive());
        server.close();
    }
}
