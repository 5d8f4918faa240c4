/*
 * Names the animation states one mode uses (idle, listening in and out, and speaking) plus a list
 * of idle animation names. The constructors substitute fixed defaults for missing names; the
 * setters store values as given, including null or empty.
 */
package com.gi.playinglibrary.core.model;

import com.gi.playinglibrary.core.config.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class ModeSettings {

	private String modeName;

	/**
	 * This is read once when the class is initialized, so a speakingName set by a later
	 * StoragePaths.initPaths call does not change this default.
	 */
	private static final String defaultSpeaking = StoragePaths.speakingName;

	private String idleState;

	private String listenInState;

	private String listenOutState;

	private String speakingState;

	private List<String> idleAnimations;

	public ModeSettings() {
		// The default mode passes the same defaults that the full constructor would substitute for
		// empty arguments.
		this("DefaultMode", "Idle", "Listen_In", "Listen_Out", defaultSpeaking, new ArrayList<String>());
	}

	/**
	 * Each null or empty state name is replaced by its default. For example, passing "" for idle
	 * stores "Idle". A null idleAnimations becomes a new empty list. A non-null list is kept by
	 * reference.
	 */
	public ModeSettings(String modeName, String idle, String listenIn, String listenOut, String speaking, List<String> idleAnimations) {
		super();

		// Emptiness is tested by length, so a name made only of spaces is kept as given.
		if ((modeName == null) || (modeName.length() <= 0)) {
			modeName = "DefaultMode";
		}
		this.modeName = modeName;

		if ((idle == null) || (idle.length() <= 0)) {
			idle = "Idle";
		}
		this.idleState = idle;

		if ((listenIn == null) || (listenIn.length() <= 0)) {
			listenIn = "Listen_In";
		}
		this.listenInState = listenIn;

		if ((listenOut == null) || (listenOut.length() <= 0)) {
			listenOut = "Listen_Out";
		}
		this.listenOutState = listenOut;

		if ((speaking == null) || (speaking.length() <= 0)) {
			speaking = defaultSpeaking;
		}
		this.speakingState = speaking;

		this.idleAnimations = (idleAnimations == null) ? new ArrayList<String>() : idleAnimations;
	}

	/**
	 * There is no getter for the mode name here, and unlike the constructor this setter applies no
	 * default.
	 */
	public void setModeName(String modeName) {
		this.modeName = modeName;
	}

	public String getIdleState() {
		return idleState;
	}

	public void setIdleState(String idleState) {
		this.idleState = idleState;
	}

	public String getListenIn() {
		return listenInState;
	}

	public void setListenIn(String listenInState) {
		this.listenInState = listenInState;
	}

	public String getListenOut() {
		return listenOutState;
	}

	public void setListenOut(String listenOutState) {
		this.listenOutState = listenOutState;
	}

	public String getSpeaking() {
		return speakingState;
	}

	public void setSpeaking(String speakingState) {
		this.speakingState = speakingState;
	}

	/**
	 * Recreates the list when setIdleAnimations(null) was called, so callers never receive null.
	 */
	public List<String> getIdleAnimations() {
		if (idleAnimations == null) {
			idleAnimations = new ArrayList<String>();
		}
		return idleAnimations;
	}

	public void setIdleAnimations(List<String> idleAnimations) {
		this.idleAnimations = idleAnimations;
	}
}
