// Stand-in for the ad server that ShowAd(url, appid) is pointed at (an ad service is not rebuilt here):
// a small HTTP server on 127.0.0.1 that answers the ad request (action=httpsShowAd) with the nine
// "|||"-separated fields that TrinitADSystem.getRequest2 reads, made from the request's parameters,
// and records each click report (action=clickAd) that reaches it.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	public final List<Map<String, String>> clicks = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String body = "";
		if ("httpsShowAd".equals(q.get("action"))) {
			String appId = q.get("appId");
			String adId = "ad-" + appId;
			body = String.join("|||", "<html><body><h1>Ad " + adId + " for " + appId + " (" + q.get("locale")
					+ ")</h1></body></html>", "market://details?id=" + appId + ".promoted", adId, appId,
					Integer.toHexString((appId + q.get("deviceid")).hashCode()), "market://details?id=" + appId,
					"10", q.get("width"), q.get("height"));
		} else if ("clickAd".equals(q.get("action"))) {
			clicks.add(q);
			body = "ok";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
