/*
 * Collapses the four end and failure callbacks of WeatherAudioListener into one Runnable and
 * ignores the stored audio state. Nothing guards the Runnable, so it runs once for each callback
 * that fires.
 */
package com.mirabex.tunekast3.utils.weather;

/**
 * Runs its Runnable once the weather audio has ended or failed.
 */
public class SimpleWeatherAudioListenerAdapter implements WeatherAudioListener {
	private final Runnable onFinish;

	public SimpleWeatherAudioListenerAdapter(Runnable onFinish) {
		this.onFinish = onFinish;
	}

	public void setStoredAudioServiceState(Object state) {
	}

	public void onFailReceiveWeather() {
		onFinish.run();
	}

	public void onFailReceiveLocation() {
		onFinish.run();
	}

	public void onAudioStopped() {
		onFinish.run();
	}

	public void onErrorFromService(String error) {
		onFinish.run();
	}
}
