package unnamed;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stands in for the operator SDK's HTTP helper. It sends the request for real, through the MIDP
 * Connector, and answers with the response code under "respCode".
 */
public final class HttpClient {
	private String url;
	private String method;
	private byte[] body;
	private Hashtable headers;

	public HttpClient(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}

	/**
	 * The SDK chose its gateway with viaGateway and took a listener; this stand-in connects
	 * directly either way and takes no listener.
	 */
	public static Hashtable execute(HttpClient client, boolean viaGateway, Object listener) throws Exception {
		HttpConnection connection = (HttpConnection) Connector.open(client.url);
		try {
			connection.setRequestMethod(client.method);
			Enumeration names = client.headers.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				connection.setRequestProperty(name, (String) client.headers.get(name));
			}
			if (client.body != null) {
				connection.setRequestProperty("Content-Length", String.valueOf(client.body.length));
				OutputStream output = connection.openOutputStream();
				output.write(client.body);
				output.close();
			}
			Hashtable response = new Hashtable();
			response.put("respCode", String.valueOf(connection.getResponseCode()));
			return response;
		} finally {
			connection.close();
		}
	}
}
