/*
 * Runs the Countriesbeenapi client against a local JDK HttpServer that records the request line
 * and answers with fixed JSON, then checks the path and query the client built and the fields it
 * parsed. The JSON gives numbers as strings such as "42", which the test expects back as Long
 * values.
 */
package none.countriesbeenapi;

import static org.junit.Assert.assertEquals;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import none.countriesbeenapi.model.CountriesBeenApiPlaceData;

import org.junit.Test;

public class CountriesbeenapiTest {

  @Test
  public void getPlaceDataByIdSendsIdAndParsesAnswer() throws Exception {
    // A one-element array lets the handler lambda, which cannot assign a local variable, pass the
    // request line out to the test.
    final String[] request = new String[1];
    // Port 0 lets the system pick a free port, which is read back later to build the root URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      request[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
      byte[] body = ("{\"placeID\":\"42\",\"name\":\"Lyon\",\"countryIdx\":\"73\",\"subUnitIdx\":\"5\","
          + "\"timeZone\":\"Europe/Paris\",\"hasWeather\":true}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // Built like ApiHelper: the Builder with a root URL; plain-JVM transport and JSON factory.
      Countriesbeenapi api = new Countriesbeenapi.Builder(new NetHttpTransport(),
          JacksonFactory.getDefaultInstance(), null)
          .setRootUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/_ah/api/")
          .build();
      CountriesBeenApiPlaceData data = api.getPlaceDataById().setPlaceID(42L).execute();

      assertEquals("GET /_ah/api/countriesbeenapi/v1.2/getPlaceDataById?placeID=42", request[0]);
      assertEquals(Long.valueOf(42), data.getPlaceID());
      assertEquals(Long.valueOf(73), data.getCountryIdx());
      assertEquals(Long.valueOf(5), data.getSubUnitIdx());
      assertEquals("Lyon", data.getName());
      assertEquals("Europe/Paris", data.getTimeZone());
      assertEquals(Boolean.TRUE, data.getHasWeather());
    } finally {
      // In finally so that a failed assertion still stops the server.
      server.stop(0);
    }
  }
}
