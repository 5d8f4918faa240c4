/*
 * Plain record for one downloadable archive: id, name, source URL, target folder, file name,
 * version and checksum. Only the id can be read back here; the other fields are set through
 * write-only setters.
 */
package com.gi.playinglibrary.core.model;

public class ArchiveInfo {

	private Long archiveId;
	
	private String archiveName;
	
	private String sourceUrl;
	
	private String folder;
	
	private String fileName;
	
	private String version;
	
	/**
	 * md5 is stored as given; nothing here computes or checks it.
	 */
	private String md5;
	
	public ArchiveInfo() {
		// The default record has id 0, folder ".zips/" and every other field null.
		this(Long.valueOf(0), null, null, ".zips/", null, null, null);
	}

	public ArchiveInfo(Long archiveId, String archiveName, String sourceUrl, String folder, String fileName, String version, String md5) {

		this.archiveId = archiveId;
		this.archiveName = archiveName;
		this.sourceUrl = sourceUrl;
		this.folder = folder;
		this.fileName = fileName;
		this.version = version;
		this.md5 = md5;
	}

	public Long getArchiveId() {
		return archiveId;
	}

	public void setArchiveId(Long archiveId) {
		this.archiveId = archiveId;
	}

	public void setArchiveName(String archiveName) {
		this.archiveName = archiveName;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}
