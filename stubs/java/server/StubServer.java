// Stand-in for the log server (port 10051) and the pay server (port 10021): answers 200 to every
// request and prints its form fields; what it received stays in mReceived.
package server;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer
{
	public static final List<String> mReceived = new CopyOnWriteArrayList<String>();

	public static void start() throws Exception
	{
		for(int port : new int[] { 10051, 10021 })
		{
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", exchange ->
			{
				String request = exchange.getRequestURI().getPath();
				for(String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&"))
				{
					request += " " + URLDecoder.decode(field, "UTF-8");
				}
				mReceived.add(request);
				System.out.println("[server] " + request);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			server.start();
		}
	}
}
