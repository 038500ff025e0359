/*
 * Robolectric tests of the recorder module against a fake microphone that plays a square wave in
 * real time. They check the bytes of PCM recordings, start and stop statuses across formats, and
 * error codes. Further tests cover a new start or onClean ending a PCM recording, polled and
 * listener volume, PCM to MP3 conversion checked by decoding the output, and getAttr's duration
 * and length. call() invokes a jsmethod by name and waits for its first answer.
 */
package com.dorrobex.audioRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.dorrobex.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.sciss.jump3r.lowlevel.LameDecoder;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private AudioRecorder recorder;
    private File dir;

    @Before
    public void setUp() {
        // the microphone: a square wave of peak 16384, in real time
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = (short) (i % 2 == 0 ? 16384 : -16384);
                }
                try {
                    // Sleeps for the length of the delivered audio, e.g. 1600 shorts, mono, 16000
                    // Hz → 100 ms.
                    Thread.sleep(1000L * size / record.getChannelCount() / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        recorder = new AudioRecorder(new Page().webView);
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        // Ends any recording still running so its thread does not outlive the test; clearSource
        // resets the static microphone provider.
        recorder.onClean();
        ShadowAudioRecord.clearSource();
    }

    private JSONObject[] call(String method, String params) throws Exception {
        Page.Call call = Page.call(params);
        AudioRecorder.class.getMethod("jsmethod_" + method, com.uzmap.pkg.uzcore.uzmodule.UZModuleContext.class).invoke(recorder, call.context);
        return call.await(1);
    }

    @Test
    public void pcmRecordingWritesTheSamples() throws Exception {
        assertEquals("{\"status\":true}", call("startRecord", "{format: 'pcm', savePath: 'fs://rec/a.pcm', channel: 1}")[0].toString());
        // Gives the recording thread time to write several buffers.
        Thread.sleep(300);
        assertEquals("{\"status\":true}", call("stopRecord", "{}")[0].toString());
        byte[] pcm = Files.readAllBytes(new File(dir, "rec/a.pcm").toPath());
        // Two bytes per sample, so the length must be even.
        assertTrue(pcm.length > 0 && pcm.length % 2 == 0);
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Little-endian decoding recovers the square wave: 16384 then -16384.
        assertEquals(16384, samples.get(0));
        assertEquals(-16384, samples.get(1));
        // nothing records any more
        assertEquals("{\"status\":false}", call("stopRecord", "{}")[0].toString());
    }

    @Test
    public void formatsAndErrorCodes() throws Exception {
        assertEquals("{\"status\":false}", call("stopRecord", "{}")[0].toString());
        for (String format : new String[]{"3gp", "aac", "amr"}) {
            // Each of these formats must start and stop with status true.
            assertEquals(format, "{\"status\":true}", call("startRecord", "{format: '" + format + "', savePath: 'fs://b." + format + "'}")[0].toString());
            assertEquals(format, "{\"status\":true}", call("stopRecord", "{}")[0].toString());
        }
        // errCode 1 is an unsupported format; errCode 2 (below) is an empty savePath.
        assertEquals(1, call("startRecord", "{format: 'wav', savePath: 'fs://b.wav'}")[1].getInt("errCode"));
        // the recorder of the failed start is not left to stop
        assertEquals("{\"status\":false}", call("stopRecord", "{}")[0].toString());
        assertEquals(2, call("startRecord", "{format: 'pcm', savePath: ''}")[1].getInt("errCode"));
    }

    @Test
    public void aNewStartOrTheCleanEndsThePcmRecording() throws Exception {
        call("startRecord", "{format: 'pcm', savePath: 'fs://a.pcm'}");
        Thread.sleep(100);
        // Starting again ends the running PCM recording, so a.pcm must stop growing.
        call("startRecord", "{format: '3gp', savePath: 'fs://b.3gp'}");
        assertStopsGrowing(new File(dir, "a.pcm"));
        call("startRecord", "{format: 'pcm', savePath: 'fs://c.pcm'}");
        Thread.sleep(100);
        // onClean likewise ends the running recording.
        recorder.onClean();
        assertStopsGrowing(new File(dir, "c.pcm"));
    }

    /**
     * A file whose length is unchanged after 200 ms, while the microphone delivers in real time,
     * has stopped being written.
     */
    private static void assertStopsGrowing(File file) throws InterruptedException {
        long length = file.length();
        Thread.sleep(200);
        assertEquals(length, file.length());
    }

    @Test
    public void volumeIsReportedPolledAndOnRequest() throws Exception {
        Page.Call listener = Page.call("{name: 'volume'}");
        recorder.jsmethod_addEventListener(listener.context);
        call("startRecord", "{format: 'pcm', savePath: 'fs://v.pcm'}");
        // 16384 of 32768 is 50
        assertEquals(50, listener.await(3)[0].getInt("volume"));
        assertEquals(50, call("getVolume", "{}")[0].getInt("volume"));
        call("stopRecord", "{}");
    }

    @Test
    public void pcmConvertsToMp3() throws Exception {
        File pcm = new File(dir, "tone.pcm");
        try (OutputStream out = new FileOutputStream(pcm)) {
            for (int i = 0; i < 16000; i++) {
                // One second of a 440 Hz tone at 16000 Hz with peak 10000. write(int) keeps only
                // the low 8 bits, so this writes the low byte and then the high byte.
                short s = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 16000));
                out.write(s);
                out.write(s >> 8);
            }
        }
        assertEquals("{\"status\":true}", call("covertToMp3", "{originalFilePath: 'fs://tone.pcm', mp3FilePath: 'fs://mp3/tone.mp3'}")[0].toString());
        LameDecoder decoder = new LameDecoder(new File(dir, "mp3/tone.mp3").getPath());
        // Room for one decoded frame of 1152 16-bit samples.
        ByteBuffer frame = ByteBuffer.allocate(1152 * 2);
        int peak = 0;
        for (int f = 0; f < 10; f++) {
            decoder.decode(frame, true);
            ShortBuffer samples = frame.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (samples.hasRemaining()) {
                peak = Math.max(peak, Math.abs(samples.get()));
            }
        }
        decoder.close();
        // MP3 is lossy, so the decoded peak only has to stay near 10000.
        assertTrue("peak " + peak, peak > 8000 && peak < 12000);

        // An empty source path gives status false.
        assertEquals("{\"status\":false}", call("covertToMp3", "{originalFilePath: '', mp3FilePath: 'fs://x.mp3'}")[0].toString());
    }

    @Test
    public void getAttrReportsDurationAndLength() throws Exception {
        File file = new File(dir, "a.mp3");
        Files.write(file.toPath(), new byte[1234]);
        // Duration comes from this MediaInfo (4000 ms), length from the file size (1234 bytes).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Captures each player's shadow so the test can check it was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertEquals("{\"duration\":4000,\"length\":1234}", call("getAttr", "{path: 'fs://a.mp3'}")[0].toString());
        // the player is released once it has answered
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        Page.Call missing = Page.call("{path: 'fs://none.mp3'}");
        recorder.jsmethod_getAttr(missing.context);
        Page.idle();
        // A missing file gives no answer at all, even after the looper runs.
        assertTrue(missing.results.isEmpty());
    }
}
