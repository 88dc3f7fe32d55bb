package com.valderix.thread;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Reads one line per loop and passes it to oRInfo until setRunning(false) is called, the stream
 * ends or reading fails.
 */
public class SocketReader extends Thread
{
    OnReceivedInfo oRInfo;
    Socket socket;
    volatile boolean run = true;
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
                // One reader wraps the socket stream and is kept, so lines it buffered are not lost.
                reader = reader != null ? reader : new BufferedReader(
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

                    // readLine returns null at end of stream; that null is still passed on, once.
                    if (response == null)
                    {
                        run = false;
                    }
                    oRInfo.onReceived(response);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                run = false;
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
