package com.beldevik.stubs;

import com.beldevik.topunivefull.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the vendor's update server, which cannot be reached here. It serves the files of a folder that the
 * caller names (the version file and the apk) over HTTP on this machine, at the address of the app's update setting
 * (R.string.update_server), sending them in small pieces as a slow link does.
 */
public class UpdateServer
{
	private static HttpServer server;

	public static void serve(File folder) throws IOException
	{
		URI at = URI.create(RuntimeEnvironment.getApplication().getString(R.string.update_server));
		server = HttpServer.create(new InetSocketAddress(at.getHost(), at.getPort()), 0);
		server.createContext(at.getPath(), exchange -> {
			File f = new File(folder, exchange.getRequestURI().getPath().substring(at.getPath().length()));
			if (!f.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(f.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < body.length; i += 4096)
				{
					out.write(body, i, Math.min(4096, body.length - i));
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	public static void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}
}
