package lt.drabeto.lib.network.stream;

public class EncryptedStreamProxy extends StreamProxy {
	
	private final String mKey, mVector;
	
	public EncryptedStreamProxy(final String key, final String vector) {
		mKey = key; mVector = vector;
	}
	

}
