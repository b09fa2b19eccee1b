package lt.drabeto.lib.network.stream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedStreamProxy extends StreamProxy {
	
	private final String mKey, mVector;
	
	public EncryptedStreamProxy(final String key, final String vector) {
		mKey = key; mVector = vector;
	}
	
	/**
	 * Decrypts the file with AES in CTR mode, which keeps the file's own length for Content-Length
	 * and Range.
	 */
	@Override
	protected InputStream getInputStream(final FileInputStream fis) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey.getBytes(), "AES"), new IvParameterSpec(mVector.getBytes()));
			return new CipherInputStream(fis, cipher) {
				// CipherInputStream skips only what it has already decrypted, so the rest is read
				// past.
				@Override
				public long skip(final long n) throws IOException {
					final byte[] buffer = new byte[8192];
					long skipped = 0;
					for (int read; skipped < n && (read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped))) != -1;) {
						skipped += read;
					}
					return skipped;
				}
			};
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot decrypt with the given key and vector", e);
		}
	}
}
