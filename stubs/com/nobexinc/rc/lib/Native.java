/*
 * Stand-in for the app's native decoder library, which is not to be had here: it decodes MP3
 * with JLayer in Java, to 16-bit little-endian PCM.
 */
package com.nobexinc.rc.lib;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public class Native {
    private final Bitstream bitstream;
    private final Decoder decoder = new Decoder();
    private int sampleRate;
    private int channels;
    private int bitrate;

    /**
     * The Java decoder needs no library loaded.
     */
    public static void jniInit() {
    }

    public Native(InputStream in) {
        bitstream = new Bitstream(in);
    }

    /**
     * @return the next frame's PCM, or null at the end of the data
     */
    public byte[] decodeFrame() throws IOException {
        try {
            Header header = bitstream.readFrame();
            if (header == null) {
                return null;
            }
            SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            sampleRate = output.getSampleFrequency();
            channels = output.getChannelCount();
            bitrate = header.bitrate();
            short[] samples = output.getBuffer();
            byte[] pcm = new byte[output.getBufferLength() * 2];
            for (int i = 0; i < pcm.length / 2; i++) {
                pcm[2 * i] = (byte) samples[i];
                pcm[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            return pcm;
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
    }

    public int sampleRate() {
        return sampleRate;
    }

    public int channels() {
        return channels;
    }

    // bits per second
    public int bitrate() {
        return bitrate;
    }
}
