package com.valderix.thread;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Writes txt to the socket, then blocks until one response line is read.
 */
public class SocketWritter extends Thread
{
    private String txt;
    private String TAG = getClass().getSimpleName();
    private Socket socket;
    OutputStream out;

    public SocketWritter(Socket socket, String txt)
    {
        this.socket = socket;
        this.txt = txt;
    }

    public void clean()
    {
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void run()
    {
        try
        {
            if (out == null)
            {
                out = socket.getOutputStream();
            }

            PrintWriter print = new PrintWriter(out);
            print.write(txt);

            print.flush();
            BufferedReader bReader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            String response = bReader.readLine();
            Log.e(TAG, "Response: " + response);

            // Closing the PrintWriter also closes the underlying stream.
            print.close();
        }
        catch (Exception e)
        {
        }
        super.run();
    }
}
