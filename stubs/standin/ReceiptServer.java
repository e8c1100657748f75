/*
 * Stand-in for the receipt-validation server (not rebuilt here): an HTTPS server on loopback, at
 * the address in the engine settings, with the certificate beside this file (which it makes the
 * JVM trust). A GET answers 200; a POST checks the receipt's data and signature against the billing
 * stand-in's key, answering 400 when they do not check, and for a subscription sends
 * latest_receipt_info with the expiry and trial flag the billing stand-in recorded.
 */
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReceiptServer {
  private static HttpsServer server;

  private ReceiptServer() {
  }

  /** Starts the server once, where the engine settings point the app. */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    char[] password = "standin".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = ReceiptServer.class.getResourceAsStream("receipt-server.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keys);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

    URL url = new URL(Engine.text("receipt_validation_url"));
    server = HttpsServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext(url.getPath(), ReceiptServer::handle);
    server.start();
  }

  private static void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String reply = "{\"status\":\"ok\"}";
    if (exchange.getRequestMethod().equals("POST")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      try {
        int start = body.indexOf("&receipt=") + "&receipt=".length();
        JSONObject receipt = new JSONObject(body.substring(start, body.lastIndexOf("&locid=")));
        String data = receipt.getString("data");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(BillingService.KEYS.getPublic());
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(receipt.getString("signature"), Base64.DEFAULT))) {
          throw new SecurityException("signature does not check");
        }
        BillingService.Paid paid = BillingService.paid.get(new JSONObject(data).getString("productId"));
        JSONObject answer = new JSONObject().put("status", 0);
        if (paid != null && paid.type.equals("subs")) {
          JSONArray latest = new JSONArray().put(new JSONObject().put("expirationDate", paid.expiry).put("trialPeriod", paid.trial));
          answer.put("latest_receipt_info", Base64.encodeToString(latest.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        reply = answer.toString();
      } catch (Exception e) {
        status = 400;
        reply = "{\"status\":\"invalid\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
