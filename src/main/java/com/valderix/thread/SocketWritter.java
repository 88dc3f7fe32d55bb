/*
 * Writes txt to a socket once, then blocks to read one reply line, which is only logged. isSent
 * reports whether the write succeeded once the thread has ended.
 */
package com.valderix.thread;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketWritter extends Thread
{
    private String txt;
    private String TAG = getClass().getSimpleName();
    private Socket socket;
    OutputStream out;
    private boolean sent;

    public SocketWritter(Socket socket, String txt)
    {
        this.socket = socket;
        this.txt = txt;
    }

    /**
     * Closing a socket's output stream also closes the socket.
     */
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
            // Blocks until a line arrives or the stream ends; if reading throws, sent stays false
            // even though the text was written.
            String response = bReader.readLine();
            Log.e(TAG, "Response: " + response);

            // The PrintWriter is not closed, as that would close the socket; a failed write shows here.
            sent = !print.checkError();
        }
        catch (Exception e)
        {
        }
        super.run();
    }

    /**
     * Whether txt was written without error; read it once the thread has ended.
     */
    public boolean isSent()
    {
        return sent;
    }
}
