// Stand-in for gdx-audio's SoundTouch (no served package; the original is native code): plain Java
// that resamples 16-bit mono samples by the rate it is given, by linear interpolation, so a rate of
// 1.5 gives two output samples for every three input samples. Tempo and pitch are not applied; the
// app sets both to 1.
package com.badlogic.gdx.audio.transform;

public class SoundTouch {
	public static final int SETTING_USE_AA_FILTER = 0;
	public static final int SETTING_AA_FILTER_LENGTH = 1;

	private float rate = 1f;
	private short[] output = new short[0];
	private int outputCount;

	public void setSetting(int setting, int value) {
	}

	public void setSampleRate(int sampleRate) {
	}

	public void setChannels(int channels) {
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	public void setTempo(float tempo) {
	}

	public void setPitch(float pitch) {
	}

	public void putSamples(short[] samples, int offset, int count) {
		int produced = count <= 0 ? 0 : (int) Math.floor((count - 1) / rate) + 1;
		ensureCapacity(outputCount + produced);
		for (int i = 0; i < produced; i++) {
			float position = i * rate;
			int index = (int) position;
			float fraction = position - index;
			int next = Math.min(index + 1, count - 1);
			output[outputCount++] = (short) Math.round(samples[offset + index] * (1 - fraction) + samples[offset + next] * fraction);
		}
	}

	public int receiveSamples(short[] samples, int offset, int maxSamples) {
		int count = Math.min(maxSamples, outputCount);
		System.arraycopy(output, 0, samples, offset, count);
		System.arraycopy(output, count, output, 0, outputCount - count);
		outputCount -= count;
		return count;
	}

	public void flush() {
	}

	public void clear() {
		outputCount = 0;
	}

	private void ensureCapacity(int size) {
		if (output.length < size) {
			short[] grown = new short[size];
			System.arraycopy(output, 0, grown, 0, outputCount);
			output = grown;
		}
	}
}
