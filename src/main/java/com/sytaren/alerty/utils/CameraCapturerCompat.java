package com.sytaren.alerty.utils;

import android.content.Context;

import com.twilio.video.VideoCapturer;

/**
 * The camera for the alert video, switchable between front and back camera.
 */
public class CameraCapturerCompat implements VideoCapturer {
	public enum Source { FRONT_CAMERA, BACK_CAMERA }

	private Source cameraSource;

	public CameraCapturerCompat(Context context, Source cameraSource) {
		this.cameraSource = cameraSource;
	}

	public Source getCameraSource() {
		return cameraSource;
	}

	/**
	 * Only flips the stored source between front and back, so two calls restore the starting
	 * value.
	 */
	public void switchCamera() {
		cameraSource = (cameraSource == Source.FRONT_CAMERA) ? Source.BACK_CAMERA : Source.FRONT_CAMERA;
	}
}
