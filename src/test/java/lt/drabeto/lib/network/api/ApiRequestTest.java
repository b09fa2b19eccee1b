/*
 * Exercises ApiRequest against a local HTTP site that is started before each test and stopped
 * after it, and checks both the ApiResponse returned and what the site received. Each test
 * registers answers on "/api": setUp answers 200 "ok", and a later answer for the same path
 * replaces it. The test then builds a request by chaining setters, calls execute and reads
 * LocalSite.requests, whose first entry is the request just sent.
 */
package lt.drabeto.lib.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import lt.drabeto.flirtas.LocalSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

	@Before
	public void setUp() throws Exception {
		LocalSite.start();
		LocalSite.answer("/api", 200, "ok");
	}

	@After
	public void tearDown() {
		LocalSite.stop();
	}

	@Test
	public void getSendsParametersInTheQuery() {
		ApiResponse response = new ApiRequest("http://localhost/api?page=2")
				.addRequestParam("name", "Ona Jonaitė").addRequestParam("age", 30).execute();

		assertEquals(200, response.getResponseCode());
		assertEquals("ok", response.getResponseBody());
		LocalSite.Request request = LocalSite.requests.get(0);
		assertEquals("GET", request.method);
		// Parameters are appended after the query already in the URL and form-encoded: the space
		// becomes "+", the non-ASCII letter becomes its UTF-8 bytes percent-escaped, and the int
		// 30 becomes its decimal text.
		assertEquals("page=2&name=Ona+Jonait%C4%97&age=30", request.query);
	}

	@Test
	public void postSendsFormWithHeadersAuthAndAjax() {
		new ApiRequest("http://localhost/api").setCallMethod(ApiRequest.ApiRequestMethod.POST)
				.addHeader("X-Client", " app ").setAuthCredentials("ona", "slapta").setAsAjax()
				.setRequestBody(new String[] {"message=a=b", "to=7"}).execute();

		LocalSite.Request request = LocalSite.requests.get(0);
		assertEquals("POST", request.method);
		// Each body entry is split at its first "=" only, so "message=a=b" gives the value "a=b".
		assertEquals("a=b", request.form().get("message"));
		assertEquals("7", request.form().get("to"));
		// With POST the parameters travel in the form body, so the URL carries no query at all.
		assertNull(request.query);
		// The header value " app " must arrive trimmed.
		assertEquals("app", request.headers.getFirst("X-Client"));
		// setAuthCredentials must produce exactly this Basic header for the user and password
		// given above.
		assertEquals("Basic b25hOnNsYXB0YQ==", request.headers.getFirst("Authorization"));
		assertEquals("XMLHttpRequest", request.headers.getFirst("X-Requested-With"));
	}

	@Test
	public void gzipAndDeflateAnswersAreUnpacked() throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer, so the bytes are taken only after the try
		// block ends; the same holds for the deflate stream below.
		try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
			out.write("sveiki".getBytes(StandardCharsets.UTF_8));
		}
		LocalSite.answer("/api", 200, packed.toByteArray(), "Content-Encoding", "gzip");

		assertEquals("sveiki", new ApiRequest("http://localhost/api").execute().getResponseBody());

		// Emptying the buffer keeps the gzip bytes out of the front of the deflate answer.
		packed.reset();
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
			out.write("labas".getBytes(StandardCharsets.UTF_8));
		}
		LocalSite.answer("/api", 200, packed.toByteArray(), "Content-Encoding", "deflate");

		assertEquals("labas", new ApiRequest("http://localhost/api").execute().getResponseBody());
	}

	@Test
	public void answerWithoutBodyIsEmpty() {
		LocalSite.answer("/api", 204, new byte[0]);
		ApiResponse response = new ApiRequest("http://localhost/api")
				.setCallMethod(ApiRequest.ApiRequestMethod.DELETE).execute();

		assertEquals(204, response.getResponseCode());
		// An answer with no body yields an empty string, not null.
		assertEquals("", response.getResponseBody());
	}

	@Test
	public void timeoutAndRefusalGiveTheirCodes() {
		LocalSite.answerLate("/api", 3000, 200, new byte[0]);
		// The answer is registered late so that the 300 timeout set here runs out first, and that
		// must map to RESPONSE_TIMED_OUT.
		assertEquals(ApiResponse.RESPONSE_TIMED_OUT,
				new ApiRequest("http://localhost/api").setTimeout(300).execute().getResponseCode());

		// Port 9 is expected to refuse the connection, which must give RESPONSE_FAILED with the
		// cause kept in getException.
		ApiResponse refused = new ApiRequest("http://localhost:9/api").execute();
		assertEquals(ApiResponse.RESPONSE_FAILED, refused.getResponseCode());
		assertNotNull(refused.getException());
	}
}
