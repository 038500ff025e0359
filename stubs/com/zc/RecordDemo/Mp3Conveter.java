package com.zc.RecordDemo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Replacement for the outside PCM-to-MP3 converter (served by no registry): it encodes a 16-bit
 * little-endian PCM file into an MP3 file through jump3r's LAME encoder.
 */
public class Mp3Conveter {

    private final LameEncoder encoder;

    /**
     * quality is LAME's, 0 (best) to 9.
     */
    public Mp3Conveter(int channel, int sampleRate, int quality) {
        AudioFormat format = new AudioFormat(sampleRate, 16, channel, true, false);
        encoder = new LameEncoder(format, LameEncoder.BITRATE_AUTO,
                channel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
    }

    public void encodeFile(String inFile, String outFile) {
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try (InputStream in = new FileInputStream(inFile); OutputStream out = new FileOutputStream(outFile)) {
            int read;
            while ((read = in.readNBytes(pcm, 0, pcm.length)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void destroyEncoder() {
        encoder.close();
    }
}
