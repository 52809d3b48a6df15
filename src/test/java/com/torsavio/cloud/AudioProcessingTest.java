/*
 * Checks the audio filters against synthetic 8 kHz signals: seeded Gaussian noise for noise
 * suppression and echo cancellation, and a gated quiet sine for gain control. Each check compares
 * the energy of the last quarter of three seconds, so the filters have time to adapt. Two smaller
 * tests check that GetCodecID gives PCM names different IDs from compressed ones. They also check
 * that DefaultAudioDecoder.Close clears its static AudioTrack even after the track was released.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.torsavio.jni.WebRtcUtils;

import java.lang.reflect.Field;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AVCodec.Speex (noise, echo) and WebRtcUtils (noise, gain) on three seconds of 8 kHz PCM. */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessingTest {

    private static final int RATE = 8000;
    private static final int FRAME = 160;
    /**
     * That is 24000 samples, exactly 150 frames of 160, so every copyOfRange stays inside the
     * array.
     */
    private static final int LENGTH = RATE * 3;

    private static short[] noise(int amplitude, long seed) {
        Random r = new Random(seed);
        short[] s = new short[LENGTH];
        // Each sample is a standard normal value times the amplitude, truncated to short, so the
        // mean square is about amplitude squared (about 1,000,000 for 1000). The fixed seeds make
        // every run identical.
        for (int i = 0; i < s.length; i++) s[i] = (short) (r.nextGaussian() * amplitude);
        return s;
    }

    /** Mean square of the last quarter, after the filters have adapted. */
    private static double energy(short[] s) {
        double e = 0;
        for (int i = s.length * 3 / 4; i < s.length; i++) e += (double) s[i] * s[i];
        // Divides by the 6000 samples of the last quarter (24000 / 4), not by the whole length.
        return e / (s.length / 4);
    }

    @Test
    public void speexCancelsNoiseAndEcho() {
        AVCodec.Speex speex = AVCodec.CreateSpeex(FRAME, RATE, 100);
        short[] noisy = noise(1000, 1);
        short[] in = noisy.clone();
        // The copy is cleaned in place frame by frame and compared with the untouched original.
        // Its energy must drop below a quarter, about 6 dB.
        for (int i = 0; i < in.length; i += FRAME) {
            short[] frame = Arrays.copyOfRange(in, i, i + FRAME);
            speex.CancelNoise(frame);
            System.arraycopy(frame, 0, in, i, FRAME);
        }
        assertTrue(energy(in) < energy(noisy) / 4);

        // the microphone hears only the speaker (half as loud): the echo goes away
        short[] far = noise(4000, 2);
        short[] out = new short[LENGTH];
        short[] adv = new short[LENGTH];
        for (int i = 0; i < far.length; i += FRAME) {
            short[] play = Arrays.copyOfRange(far, i, i + FRAME);
            short[] mic = new short[FRAME];
            // The microphone hears the played frame at half amplitude, so the echo has a quarter
            // of the far signal's energy.
            for (int j = 0; j < FRAME; j++) mic[j] = (short) (play[j] / 2);
            short[] o = new short[FRAME];
            speex.PutPlaybackBuffer(play);
            // CancelEcho must return 1 for every frame; for the Adv path only its output is
            // checked.
            assertEquals(1, speex.CancelEcho(mic, o));
            System.arraycopy(o, 0, out, i, FRAME);
            speex.PutPlaybackBufferAdv(play);
            speex.CacelEchoAdv(mic, o);
            System.arraycopy(o, 0, adv, i, FRAME);
        }
        // The echo level is far energy / 4. Both cancelled outputs must fall below a tenth of it,
        // about 10 dB down.
        double echo = energy(far) / 4;
        assertTrue(energy(out) < echo / 10);
        assertTrue(energy(adv) < echo / 10);
        speex.Close();
    }

    @Test
    public void webRtcSuppressesNoiseAndRaisesQuietSpeech() {
        short[] noisy = noise(1000, 3);
        short[] cleaned = WebRtcUtils.webRtcNsProcess(2, RATE, noisy);
        assertEquals(noisy.length, cleaned.length);
        assertTrue(energy(cleaned) < energy(noisy) / 4);

        short[] quiet = new short[LENGTH];
        // A 440 Hz tone of amplitude 300, at full level for 1200 of every 1600 samples (150 of 200
        // ms) and at a fifth for the rest. Gain control must more than double its energy.
        for (int i = 0; i < quiet.length; i++) quiet[i] = (short) (300 * Math.sin(2 * Math.PI * 440 * i / RATE) * (i % 1600 < 1200 ? 1 : 0.2));
        short[] louder = new short[LENGTH];
        WebRtcUtils.webRtcAgcProcess(quiet, louder, RATE);
        assertTrue(energy(louder) > energy(quiet) * 2);
    }

    @Test
    public void compressedAudioIsToldFromPcm() {
        assertNotEquals(AVCodec.GetCodecID("pcm_u8"), AVCodec.GetCodecID("mp3"));
        assertNotEquals(AVCodec.GetCodecID("pcm_s8_planar"), AVCodec.GetCodecID("aac"));
        assertNotEquals(AVCodec.GetCodecID("pcm_s16be"), AVCodec.GetCodecID("ac3"));
    }

    @Test
    public void audioTrackThatFailedIsReleasedOnClose() throws Exception {
        // _AudioTrack is static (it is read with get(null)), so the track released below is the
        // one this decoder set up.
        DefaultAudioDecoder decoder = new DefaultAudioDecoder(0x80, RATE, 1, 16, 320);
        Field track = DefaultAudioDecoder.class.getDeclaredField("_AudioTrack");
        track.setAccessible(true);
        // as one that failed to initialise: pause and stop throw
        ((AudioTrack) track.get(null)).release();
        decoder.Close();
        // Close must still null the field, even though pause and stop throw on the released track.
        assertNull(track.get(null));
    }
}
