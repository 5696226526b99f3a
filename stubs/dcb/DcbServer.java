/*
 * A stand-in for the carrier-billing service, for tests only: an HTTP server on loopback that checks
 * the merchant's MD5 signature, keeps the transactions it accepts and answers them unpaid.
 * It charges no one; a test marks a kept transaction paid by putting "paid": true into it.
 */
package dcb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two loopback endpoints on a port the system picks, which address() reports.
 * /dcb-direct/transaction stores a signed charge in transactions under its reference, and
 * /dcb/transaction looks that reference up again. Each reply is HTTP 200 with JSON status 0 or -1.
 * A signature must be the lowercase MD5 hex of guid, secret key and reference joined.
 */
public class DcbServer {
	//reference -> the charge as it was posted
	public final Map<String, JSONObject> transactions=new ConcurrentHashMap<String, JSONObject>();
	private final String guid;
	private final String secretkey;
	private final HttpServer server;

	public DcbServer(String guid, String secretkey) throws IOException {
		this.guid=guid;
		this.secretkey=secretkey;
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dcb-direct/transaction", exchange -> answer(exchange, true));
		server.createContext("/dcb/transaction", exchange -> answer(exchange, false));
		server.start();
	}

	public String address(){
		return "http://127.0.0.1:"+server.getAddress().getPort();
	}

	public void stop(){
		server.stop(0);
	}

	private JSONObject charge(JSONObject request) throws JSONException {
		if(!signed(request)){
			return refuse("Invalid merchant or signature");
		}
		if(request.optString("msisdn").isEmpty()){
			return refuse("The phone number is empty");
		}
		transactions.put(request.getString("reference"), request);
		String channel=request.optString("channel");
		return new JSONObject().put("status", 0)
				.put("is_sms", channel.equals("XL")||channel.equals("INDOSAT")?1:0)
				.put("message", "Reply YES to the SMS sent to "+request.getString("msisdn")+" to pay IDR "+request.get("amount"));
	}

	private JSONObject inquire(JSONObject request) throws JSONException {
		JSONObject transaction=transactions.get(request.optString("reference"));
		if(!signed(request)||transaction==null){
			return refuse("Unknown transaction");
		}
		if(!transaction.optBoolean("paid")){
			return refuse("Transaction "+transaction.getString("reference")+" is not paid");
		}
		return new JSONObject().put("status", 0).put("message", "IDR "+transaction.get("amount")+" paid");
	}

	private boolean signed(JSONObject request){
		return guid.equals(request.optString("guid"))
				&& md5(guid+secretkey+request.optString("reference")).equals(request.optString("signature"));
	}

	private static JSONObject refuse(String message) throws JSONException {
		return new JSONObject().put("status", -1).put("message", message);
	}

	private static String md5(String text){
		try {
			byte[] digest=MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void answer(HttpExchange exchange, boolean charge) throws IOException {
		byte[] bytes;
		try {
			JSONObject request=new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			bytes=(charge?charge(request):inquire(request)).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out=exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
