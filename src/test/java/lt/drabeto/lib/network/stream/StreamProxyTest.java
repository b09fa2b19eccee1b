package lt.drabeto.lib.network.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media proxy, asked as a player asks it: a GET on 127.0.0.1:8888 with the path of a file on
 * the external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * setUp fills this with i * 7 truncated to a byte, so a slice taken at the wrong offset does
	 * not match.
	 */
	private final byte[] mData = new byte[120000];
	private File mFile;
	private StreamProxy mProxy;
	private String mHead;
	private byte[] mBody;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < mData.length; i++) mData[i] = (byte) (i * 7);
		mFile = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
	}

	@After
	public void tearDown() {
		mProxy.stop();
	}

	@Test
	public void servesWholeFileAndRangeThenStops() throws Exception {
		Files.write(mFile.toPath(), mData);
		start(new StreamProxy());

		get("GET", mFile.getPath(), null);
		assertTrue(mHead, mHead.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(mHead, mHead.contains("Content-Length: 120000\r\n"));
		assertTrue(mHead, mHead.contains("Content-Type: video/mp4\r\n"));
		assertArrayEquals(mData, mBody);

		get("GET", mFile.getPath(), "bytes=70000-");
		assertTrue(mHead, mHead.startsWith("HTTP/1.1 206 Partial Content\r\n"));
		// An open-ended range from 70000 in 120000 bytes is 50000 bytes long and ends at index
		// 119999.
		assertTrue(mHead, mHead.contains("Content-Length: 50000\r\n"));
		assertTrue(mHead, mHead.contains("Content-Range: bytes 70000-119999/120000\r\n"));
		assertArrayEquals(Arrays.copyOfRange(mData, 70000, mData.length), mBody);

		mProxy.stop();
		// Once the proxy is stopped its port is closed, so a plain connect is refused.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8888));
	}

	@Test
	public void missingFileAndOtherMethodsAreRefused() throws Exception {
		start(new StreamProxy());

		get("GET", mFile.getPath() + ".gone", null);
		assertTrue(mHead, mHead.startsWith("HTTP/1.1 404 Not Found"));
		get("POST", mFile.getPath(), null);
		assertTrue(mHead, mHead.startsWith("HTTP/1.1 405 Method Not Allowed"));
		get("GET", mFolder.newFile("elsewhere.mp4").getPath(), null);
		assertTrue(mHead, mHead.startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test
	public void busyPortLeavesTheProxyIdle() throws Exception {
		// Holding the port first makes the proxy's own bind fail; start must not throw then, and
		// stop must still work.
		try (ServerSocket busy = new ServerSocket(8888, 0, InetAddress.getLoopbackAddress())) {
			start(new StreamProxy());
			mProxy.stop();
		}
	}

	@Test
	public void encryptedFileComesBackPlain() throws Exception {
		// The file is encrypted with AES in counter mode using the same key and IV strings the
		// proxy is given, so decryption must reproduce mData.
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"),
				new IvParameterSpec("fedcba9876543210".getBytes()));
		Files.write(mFile.toPath(), cipher.doFinal(mData));
		start(new EncryptedStreamProxy("0123456789abcdef", "fedcba9876543210"));

		get("GET", mFile.getPath(), null);
		assertArrayEquals(mData, mBody);
		get("GET", mFile.getPath(), "bytes=70001-");
		assertTrue(mHead, mHead.contains("Content-Length: 49999\r\n"));
		assertArrayEquals(Arrays.copyOfRange(mData, 70001, mData.length), mBody);
	}

	private void start(StreamProxy proxy) {
		mProxy = proxy;
		mProxy.start();
	}

	private void get(String method, String path, String range) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", 8888)) {
			socket.setSoTimeout(10000);
			String request = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ (range == null ? "" : "Range: " + range + "\r\n") + "\r\n";
			socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
			// readAllBytes returns only when the proxy closes the connection; the 10-second read
			// timeout stops a proxy that never closes from hanging the test.
			byte[] answer = socket.getInputStream().readAllBytes();
			// ISO-8859-1 maps each byte to one char, so an index in text is the same index in
			// answer and the body can be cut from the raw bytes.
			String text = new String(answer, StandardCharsets.ISO_8859_1);
			int end = text.indexOf("\r\n\r\n");
			// The head keeps the CRLF of its last header line so that contains("...\r\n") checks
			// work for every header; with no blank line the whole answer counts as head and the
			// body is empty.
			mHead = end < 0 ? text : text.substring(0, end + 2);
			mBody = end < 0 ? new byte[0] : Arrays.copyOfRange(answer, end + 4, answer.length);
		}
	}
}
