/*
 * Records PCM through AudioRecord. The order is prepare, then startRecording, then stopRecording.
 * A background thread loops while isRecording, reads a buffer, writes it to the file as
 * little-endian bytes and publishes the buffer's peak as volume. stopRecording clears the flag and
 * joins the thread, so the file is closed before the AudioRecord is stopped and released.
 */
package com.dorrobex.audioRecorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone as raw 16-bit little-endian PCM into a file.
 */
public class PcmAudioRecorder {

	private AudioRecord audioRecord;
	private int bufferSize;
	private Thread recordThread;
	private volatile boolean isRecording = false;
	private volatile int volume = 0;

	/**
	 * channel 1 is mono, 2 stereo.
	 */
	@SuppressLint("MissingPermission")
	public void prepare(int sampleRate, int channel) {
		int channelConfig = channel == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		// The minimum buffer size is in bytes, for 16-bit samples in the chosen channel layout.
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	/**
	 * Starts recording; a thread writes the samples to the file until stopRecording.
	 */
	public void startRecording(File file) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		audioRecord.startRecording();
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Two bytes per 16-bit sample, so the short buffer holds half the byte count.
				short[] samples = new short[bufferSize / 2];
				byte[] bytes = new byte[samples.length * 2];
				try {
					while (isRecording) {
						int read = audioRecord.read(samples, 0, samples.length);
						int peak = 0;
						for (int i = 0; i < read; i++) {
							peak = Math.max(peak, Math.abs(samples[i]));
							// Low byte first, then high: -16384 (0xC000) is written as 0x00, 0xC0.
							bytes[i * 2] = (byte) samples[i];
							bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
						}
						if (read > 0) {
							// same 0..100 scale as MediaRecorder's amplitude in AudioRecorder
							volume = (int) (peak / 32768f * 100);
							// Only bytes for samples actually read are written: read*2.
							out.write(bytes, 0, read * 2);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		recordThread.start();
	}

	/**
	 * The peak of the latest buffer, 0..100.
	 */
	public int getVolume() {
		return volume;
	}

	public void stopRecording() {
		// The loop sees the cleared flag before its next read.
		isRecording = false;
		try {
			// Waits for the thread to finish its last write and close the file before the record
			// is stopped.
			recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRecord.stop();
		audioRecord.release();
	}
}
