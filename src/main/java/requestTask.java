/*
 * Sends one score submission to the score server and hands its reply to the canvas. The server's
 * address is the application property Score-URL. On any failure nothing is handed on, and the
 * sending screen gives up after its own timeout.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class requestTask implements Runnable
{

    private GameHost host;

    private String request;

    public requestTask(GameHost host, String request)
    {
        this.host = host;
        this.request = request;
    }

    public void run()
    {
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection)Connector.open(GameHost.midlet.getAppProperty("Score-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            byte[] body = request.getBytes("UTF-8");
            OutputStream output = connection.openOutputStream();
            output.write(body);
            output.close();
            InputStream input = connection.openInputStream();
            StringBuffer reply = new StringBuffer();
            int c;
            while((c = input.read()) != -1 && c != '\n')
                reply.append((char)c);
            input.close();
            host.setResponse(reply.toString().trim());
        }
        catch(Exception e)
        {
            System.out.println("requestTask: " + e);
        }
        finally
        {
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch(Exception ignored) { }
        }
    }
}
