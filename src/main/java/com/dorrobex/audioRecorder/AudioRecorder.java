package com.dorrobex.audioRecorder;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zc.RecordDemo.Mp3Conveter;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges recording calls to either a MediaRecorder (3gp, aac, amr) or a PcmAudioRecorder (pcm);
 * at most one of the two is non-null while a recording runs, and volume and stop check them in
 * that order.
 */
public class AudioRecorder extends UZModule{

	private MediaRecorder mRecorder;
	private Timer timer;


	private boolean isSet = false;

	public AudioRecorder(UZWebView webView) {
		super(webView);
	}

	@SuppressLint("InlinedApi")
	public synchronized void jsmethod_startRecord(final UZModuleContext uzContext){
		int channel  = uzContext.optInt("channel", 2);
		int sampleRates = uzContext.optInt("sampleRates", 16000);
		String savePath = uzContext.optString("savePath");
		savePath = uzContext.makeRealPath(savePath);
		if(TextUtils.isEmpty(savePath)){
			errCallback(uzContext, 2);
			return;
		}

		String format = uzContext.optString("format");

		try {
			 // A recording still running is ended first, so that its recorder does not keep the
			 // microphone once the new one takes its place.
			 releaseRecorder();
			 if(recorder != null){
				 recorder.stopRecording();
				 recorder = null;
			 }
			 if("pcm".equals(format)){
					recorder = new PcmAudioRecorder();
					recorder.prepare(sampleRates, channel);
					File f = new File(savePath);
					File pf = f.getParentFile();
					// Creates missing parent directories so that startRecording can open the file.
					if(!pf.exists()){
						pf.mkdirs();
					}
					recorder.startRecording(f);
					callback(uzContext);
					return;
			 }

			// MediaRecorder requires its calls in this order: source, then output format, then
			// encoder, then the remaining settings, then prepare and start.
			mRecorder = new MediaRecorder();
			// 设置音频录入源
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			if("3gp".equals(format)){
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
			}else if("aac".equals(format) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}else if("amr".equals(format)){
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
			}else {
				releaseRecorder();
				errCallback(uzContext, 1);
				return;
			}

			mRecorder.setAudioChannels(channel);
			mRecorder.setAudioSamplingRate(sampleRates);
			mRecorder.setOutputFile(savePath);

		} catch (Exception e) {
			// A recorder that did not start is dropped, so that stopRecord does not take it.
			releaseRecorder();
			recorder = null;
			errCallback(uzContext, 3);
			e.printStackTrace();
			return ;
		}

		try {
			mRecorder.prepare();
			mRecorder.start();
			callback(uzContext);
		} catch (IllegalStateException e) {
			releaseRecorder();
			errCallback(uzContext, 0);
			e.printStackTrace();
		} catch (IOException e) {
			releaseRecorder();
			errCallback(uzContext, 3);
			e.printStackTrace();
		}catch (Exception e) {
			releaseRecorder();
			errCallback(uzContext, 3);
			e.printStackTrace();
		}

	}

	/**
	 * Releases and clears the MediaRecorder, if there is one.
	 */
	private void releaseRecorder(){
		if(mRecorder != null){
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void errCallback(UZModuleContext uzContext, int errorCode){
		final JSONObject ret = new JSONObject();
		final JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("errCode", errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.error(ret, err, false);
	}

	public void jsmethod_addEventListener(final UZModuleContext uzContext){
		// Only the first call registers anything, even if it names an event other than "volume";
		// later calls return silently.
		if(!isSet){
			isSet = true;
		}else {
			return ;
		}
		String argName = uzContext.optString("name");

		if(TextUtils.isEmpty(argName)){
			return;
		}

		if("volume".equals(argName)){
			timer = new Timer();

			// Polls every 300 ms from the timer thread, holding the module's lock so that start, stop
			// and clean do not release a recorder while it is read. The MediaRecorder peak amplitude
			// is scaled from 0..32767 to 0..99, so 16384 becomes 50.
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					synchronized (AudioRecorder.this) {
						if(mRecorder != null){
							volumeCallback(uzContext, (int)(mRecorder.getMaxAmplitude() / 32768f * 100));
						}
						if(recorder != null) {
							volumeCallback(uzContext, recorder.getVolume());
						}
					}
				}
			}, 0, 300);
		}
	}

	public void callback(UZModuleContext uzContext){
		final JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.success(ret, false);
	}

	public void callback(UZModuleContext uzContext, boolean status){
		final JSONObject ret = new JSONObject();
		try {
			ret.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.success(ret, false);
	}

	public void jsmethod_getVolume(final UZModuleContext uzContext){
		if(mRecorder != null){
			volumeCallback(uzContext, (int)(mRecorder.getMaxAmplitude() / 32768f * 100));
		}
		if(recorder != null) {
			volumeCallback(uzContext, recorder.getVolume());
		}
	}

	/**
	 * Each result is sent with the delete flag off, so the page's callback stays for the next one,
	 * the same as every other callback in this class.
	 */
	public void volumeCallback(UZModuleContext uzContext, int volume){
		final JSONObject ret = new JSONObject();
		try {
			ret.put("volume", volume);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uzContext.success(ret, false);
	}

	public synchronized void jsmethod_stopRecord(final UZModuleContext uzContext){
		if(mRecorder != null){
			// After stop, the MediaRecorder is released and cleared so that later calls fall
			// through to the PCM recorder or report status false. stop() throws when no audio
			// came in yet, right after start; that recording is dropped and reported as false.
			boolean stopped = true;
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				stopped = false;
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
			callback(uzContext, stopped);
		}else if(recorder != null) {
			recorder.stopRecording();
			recorder = null;
			callback(uzContext, true);
		}else {
			callback(uzContext, false);
		}
	}

	private PcmAudioRecorder recorder;

	@Override
	protected synchronized void onClean() {
		if(mRecorder != null){
			mRecorder.release();
		}
		if(recorder != null){
			recorder.stopRecording();
			recorder = null;
		}
		if(timer != null){
			timer.cancel();
		}
	}


	public void jsmethod_covertToMp3(final UZModuleContext uzContext){
		// Defaults here are mono at 16000 Hz with quality 1, unlike startRecord, which defaults to
		// 2 channels.
		int sampleRate  = uzContext.optInt("sampleRates", 16000);
		int channel = uzContext.optInt("channel", 1);
		String originalFilePath = uzContext.optString("originalFilePath");
		String mp3FilePath = uzContext.optString("mp3FilePath");
		int quality = uzContext.optInt("quality", 1);

		originalFilePath = uzContext.makeRealPath(originalFilePath);
		mp3FilePath = uzContext.makeRealPath(mp3FilePath);

		// Empty paths report status false; otherwise the result arrives from the worker thread
		// once encoding finishes.
		if(TextUtils.isEmpty(originalFilePath) || TextUtils.isEmpty(mp3FilePath)) {
			callback(uzContext, false);
		}else {
			convertToMp3(uzContext, sampleRate, channel, quality, originalFilePath, mp3FilePath);
		}
	}

	volatile boolean isConverting = false;


	public synchronized void setIsConverting(boolean isConvert) {
		this.isConverting = isConvert;
	}

	public void convertToMp3(final UZModuleContext uzContext,final int sampleRate,final int channel,final int quality,final String inFile,final String outFile){
		File in = new File(inFile);
		File out = new File(outFile);

		// While an earlier conversion is running, the call returns without invoking any callback.
		// The flag is set here, before the worker starts, so a call made right after this one is
		// turned away too.
		if(isConverting){
			return;
		}
		setIsConverting(true);

		// Creates the input's parent directory as well, though the input file is only read.
		if(!in.getParentFile().exists()){
			in.getParentFile().mkdirs();
		}

		if(!out.getParentFile().exists()){
			out.getParentFile().mkdirs();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Mp3Conveter mConveter = new Mp3Conveter(channel, sampleRate, quality);
				mConveter.encodeFile(inFile, outFile);
				mConveter.destroyEncoder();
				callback(uzContext, true);
				setIsConverting(false);
			}
		}).start();
	}

	public void jsmethod_getAttr(final UZModuleContext uzContext){
		String path = uzContext.optString("path");
		path = uzContext.makeRealPath(path);

		final File file = new File(path);
		// A missing file sends no callback at all.
		if(TextUtils.isEmpty(path) || !file.exists()){
			return;
		}

		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare() is synchronous and the listener is attached after it; the prepared event
			// still reaches onPrepared, which sends the duration and length and releases the player.
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					callback(uzContext, mp.getDuration(), file.length());
					mp.release();
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer.release();
			errCallback(uzContext, 3);
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaPlayer.release();
			errCallback(uzContext, 3);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
			errCallback(uzContext, 3);
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			errCallback(uzContext, 3);
		}
	}

	public void callback(UZModuleContext uzContext, int duration, long fileLen){
		final JSONObject ret = new JSONObject();
		try {
			ret.put("duration", duration);
			ret.put("length", fileLen);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		uzContext.success(ret, false);
	}


}
