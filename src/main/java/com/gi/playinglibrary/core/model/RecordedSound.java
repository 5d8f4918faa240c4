package com.gi.playinglibrary.core.model;

/**
 * A sound heard while a video is being collected: it starts at the frame whose number is its id.
 */
public class RecordedSound {
	private int startFrame;
	private String fileName;
	private boolean asset;

	public RecordedSound(int startFrame, String fileName, boolean asset) {
		this.startFrame = startFrame;
		this.fileName = fileName;
		this.asset = asset;
	}

	public int getStartFrame() {
		return startFrame;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isAsset() {
		return asset;
	}
}
