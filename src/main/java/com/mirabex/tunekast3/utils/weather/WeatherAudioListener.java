package com.mirabex.tunekast3.utils.weather;

public interface WeatherAudioListener {
	/**
	 * What played before the weather audio, to hand back to AudioServiceController.restoreCurrent.
	 */
	void setStoredAudioServiceState(Object state);

	void onFailReceiveWeather();

	void onFailReceiveLocation();

	void onAudioStopped();

	void onErrorFromService(String error);
}
