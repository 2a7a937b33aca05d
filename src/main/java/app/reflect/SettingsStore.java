/*
 * The interface callers use to read and write settings: app and user identifiers, tokens, session
 * data, device details, NFC, HCE and BLE flags, debug mode and timing values.
 */
package app.reflect;

public interface SettingsStore
{

	String getAppId();

	String getAccessToken();

	boolean isBleSupported();

	boolean hasSystemFeature();

	String getPackageVersionName();

	String getManufacturer();

	String getModel();

	String getCarrierName();

	@Deprecated
	long getLegacyExpiry();

	void setEndpointState(String endpointState);

	String getSessionId();

	String getPublicKey();

	void activateHceIfSupported();

	boolean isHceActivated();

	boolean isNfcEnabled();

	boolean isHceEnabled();

	void setAccessToken(String accessToken);

	String getRefreshToken();

	/**
	 * Keyed by deviceId, with the same parameter that storeExpiry takes.
	 */
	long getExpiryTime(String deviceId);

	void storeExpiry(String deviceId, long timeInMillis);

	String getVersion();
	void setUserId(String userId);
	String getRegion();
	String generateSessionId();
	boolean isDebugMode();

	void setDebugMode(boolean debugMode);

	long getTimeSinceStart();

	String getUserId();

	String getDeviceId();

	long getSynchronizationTime();
}
