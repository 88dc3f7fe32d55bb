/*
 * Opens a TCP socket to the configured socketIp and port, retrying every 3 seconds until a
 * connection succeeds, then passes the connected socket to SocketConnect.onSuccess. The host name
 * is resolved once, before the retry loop.
 */
package com.valderix.thread;

import android.content.Context;
import android.util.Log;

import com.valderix.tools.Tools;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

public class SocketConnector extends Thread
{
    private String TAG = getClass().getSimpleName();
    Context c;
    SocketConnect sConnect;
    Socket socket;

    public SocketConnector(Context c, SocketConnect sConnect)
    {
        this.c = c;
        this.sConnect = sConnect;
    }


    @Override
    public void run()
    {
        // True when socket is null or already connected; a new instance has no socket, so its
        // first run connects.
        if (socket == null || socket != null && socket.isConnected())
        {
            try
            {
                Properties p = Tools.getPropertyFile(c);
                // A resolution failure or missing property ends run through the outer catch,
                // without retrying.
                String orbiIp = InetAddress.getByName(p.getProperty("socketIp")).getHostAddress();
                Log.e("Srvc", "OrbiIP: " + orbiIp);

                do
                {
                    Log.e(TAG, "Retring Socket Connection");
                    // The Socket constructor connects or throws; after a throw an unconnected
                    // socket makes the loop wait and try again.
                    try
                    {
                        socket = new Socket(orbiIp, Integer.parseInt(p.getProperty("port")));
                        socket.setKeepAlive(true);
                    }
                    catch (Exception e)
                    {
                        socket = new Socket();
                    }
                    // With a null sConnect a successful connection still ends the loop, but no one
                    // receives the socket.
                    if (socket.isConnected() && sConnect != null)
                    {
                        sConnect.onSuccess(socket);
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
                while (!socket.isConnected());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        super.run();
    }

    /**
     * onSuccess is called on the connecting thread.
     */
    public interface SocketConnect
    {
        void onSuccess(Socket socket);
    }

}
