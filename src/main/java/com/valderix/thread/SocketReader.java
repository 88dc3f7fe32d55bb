package com.valderix.thread;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Reads one line per loop and passes it to oRInfo until setRunning(false) is called.
 */
public class SocketReader extends Thread
{
    OnReceivedInfo oRInfo;
    Socket socket;
    boolean run = true;
    BufferedReader reader;
    private String TAG = getClass().getSimpleName();

    public SocketReader(Socket socket, OnReceivedInfo oRInfo)
    {
        this.socket = socket;
        this.oRInfo = oRInfo;
    }

    public void run()
    {
        while (run)
        {

            Log.e(TAG, "In While");
            try
            {
                // A new reader wraps the socket stream on every pass.
                reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
                if (reader == null)
                {
                    try
                    {
                        Log.e(TAG, "Waiting 5 seconds");
                        Thread.sleep(5000);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    String response = reader.readLine();
                    Log.e(TAG, "BufferREader: " + response);

                    // readLine returns null at end of stream, and that null is still passed on.
                    oRInfo.onReceived(response);
                }
            }
            catch (Exception e)
            {

            }
        }

        super.run();
    }


    /**
     * Takes effect only after the current blocking readLine returns.
     */
    public void setRunning(boolean run)
    {
        this.run = run;
    }

    public interface OnReceivedInfo
    {
        void onReceived(String response);
    }
}
