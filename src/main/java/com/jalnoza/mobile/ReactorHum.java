/*
 * Reads a raw resource as mono 16-bit PCM at 24 kHz, loads all of it into a static AudioTrack, and
 * starts it looping without end at volume 0.65. The caller owns the returned track and must stop
 * and release it.
 */
package com.jalnoza.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ReactorHum {
    private static final int SAMPLE_RATE = 24_000;
    private static final int BYTES_PER_FRAME = 2;

    private ReactorHum() {}

    static AudioTrack play(Context context, int resource) throws IOException {
        byte[] bytes;
        try (InputStream input = context.getResources().openRawResource(resource);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Copies the stream until end of file, so the clip can be of any length.
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            bytes = output.toByteArray();
        }
        // Each mono 16-bit frame is two bytes, so empty or odd-length data is rejected.
        if (bytes.length == 0 || bytes.length % BYTES_PER_FRAME != 0)
            throw new IOException("Invalid reactor hum PCM");
        // In static mode with a buffer exactly the size of the data, the whole clip is written
        // once before play starts.
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(bytes.length)
                .build();
        try {
            // The loop end is counted in frames, so 48000 bytes give 24000 frames, one second. A
            // loop count of -1 repeats forever.
            if (track.write(bytes, 0, bytes.length) != bytes.length ||
                    track.setLoopPoints(0, bytes.length / BYTES_PER_FRAME, -1) != AudioTrack.SUCCESS)
                throw new IOException("Could not queue reactor hum");
            track.setVolume(0.65f);
            track.play();
            return track;
        } catch (IOException | RuntimeException e) {
            // Releases the native track on any failure before rethrowing, so the caller gets no
            // half-built track.
            track.release();
            throw e;
        }
    }
}
