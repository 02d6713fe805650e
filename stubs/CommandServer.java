// Stand-in for the command web server, which can't be had here: serves the commands
// given on its command line, in order, one a request, to the tablets that poll it.
// Usage: java stubs/CommandServer.java PORT DEVICEID=COMMAND ...
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class CommandServer {
	public static void main(String[] args) throws Exception {
		Queue<String> commands = new ArrayDeque<>(Arrays.asList(args).subList(1, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/asp_sam/api/get_cmd.aspx", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			System.out.println("request: " + query.replace('&', ' '));
			String next = commands.poll();
			byte[] body = new byte[0];
			if (next != null) {
				String[] ipCommand = next.split("=", 2);
				body = ("{\"ip\":\"" + ipCommand[0] + "\",\"command\":\"" + ipCommand[1] + "\"}").getBytes();
			}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("command server on 127.0.0.1:" + args[0]);
	}
}
