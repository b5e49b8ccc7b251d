/*
 * A stand-in for the pay server (https://payments.example/v4/...), a billing service that can't be had here.
 * It runs on 127.0.0.1 at a free port and does the server's work on what it is sent: it creates and keeps
 * orders, serves their QR images and answers their state. It answers unpaid: only pay(), a Java call of a
 * test or the example, marks an order paid, and only offerSms(true) offers SMS payment.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class PayServer {
	private final HttpServer server;
	private final byte[] qrImage;
	private final AtomicInteger sequence = new AtomicInteger();
	/** order number to the fields it was created with; SMS orders keep their mobile */
	private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private volatile boolean smsOffered;

	public PayServer() throws IOException {
		BufferedImage image = new BufferedImage(41, 41, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 41, 41);
		g.setColor(Color.BLACK);
		g.fillRect(4, 4, 33, 33);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		qrImage = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base that PAY_SERVER takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Marks a known order paid; false for an order this server didn't create or has paid already. */
	public boolean pay(String orderNo) {
		return orders.containsKey(orderNo) && paid.add(orderNo);
	}

	public void offerSms(boolean offered) {
		smsOffered = offered;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/qr/")) {
			send(exchange, "image/png", qrImage);
			return;
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		String answer;
		switch (path) {
		case "/v4/index.php":
			answer = createOrder(form);
			break;
		case "/v4/wx/orderquery.php":
			answer = tradeState(form.get("out_trade_no"), "NOTPAY", "SUCCESS");
			break;
		case "/v4/alipay/orderquery.php":
			answer = tradeState(form.get("out_trade_no"), "WAIT_BUYER_PAY", "TRADE_SUCCESS");
			break;
		case "/v4/vpay/smspayapi.php":
			String orderNo = newOrderNo();
			orders.put(orderNo, form);
			answer = json("order_no", orderNo, "status", "0000", "info", "验证码已发送");
			break;
		case "/v4/vpay/codepayapi.php":
			answer = payByCode(form);
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private String createOrder(Map<String, String> form) {
		Map<String, String> fields = new HashMap<>();
		for (Map.Entry<String, String> field : form.entrySet()) {
			fields.put(field.getKey(), new String(Base64.getDecoder().decode(field.getValue()), StandardCharsets.UTF_8));
		}
		if (fields.getOrDefault("pid", "").isEmpty() || fields.getOrDefault("total_fee", "").isEmpty()) {
			return json("error", encode("参数不正确"));
		}
		String orderNo = newOrderNo();
		orders.put(orderNo, fields);
		return json("Out_trade_no", encode(orderNo), "Total_fee", encode(fields.get("total_fee")),
				"Body", encode(fields.getOrDefault("pdesc", "")),
				"wximg", encode(url() + "/qr/wx/" + orderNo + ".png"), "alimg", encode(url() + "/qr/alipay/" + orderNo + ".png"),
				"vpimg", encode(smsOffered ? "1" : "0"));
	}

	private String tradeState(String orderNo, String unpaid, String success) {
		if (orderNo == null || !orders.containsKey(orderNo)) {
			return json();
		}
		return json("trade_state", paid.contains(orderNo) ? success : unpaid);
	}

	private String payByCode(Map<String, String> form) {
		Map<String, String> order = orders.get(form.getOrDefault("order", ""));
		if (order == null) {
			return json("status", "1001", "info", "订单不存在");
		}
		if (!order.get("mobile").equals(form.get("mobile"))) {
			return json("status", "1002", "info", "手机号与订单不符");
		}
		if (!paid.contains(form.get("order"))) {
			return json("status", "1003", "info", "订单未支付");
		}
		return json("status", "0000", "info", "支付成功");
	}

	private String newOrderNo() {
		return String.format("%d%04d", System.currentTimeMillis(), sequence.incrementAndGet());
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A flat JSON object of the given keys and values, none of which needs escaping. */
	private static String json(String... keysAndValues) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.append(i > 0 ? "," : "").append('"').append(keysAndValues[i]).append("\":\"").append(keysAndValues[i + 1]).append('"');
		}
		return json.append('}').toString();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
