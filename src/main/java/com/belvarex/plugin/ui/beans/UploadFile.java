/*
 * Carries a file's raw bytes with a type string, built either from given values or by reading a
 * File whose extension becomes the type.
 */
package com.belvarex.plugin.ui.beans;

import com.belvarex.plugin.utils.FileUtil;

import java.io.File;
import java.io.IOException;

public class UploadFile 
{

	private byte[] content;
	
	private String fileType;
	
	public UploadFile(String fileType,byte[] content)
	{
		this.content = content;
		this.fileType = fileType;
	}
	
	public UploadFile(File audioFile) throws IOException
	{
		this.content = FileUtil.getBytes(audioFile);
		// The type is the text after the last dot, so "voice.amr" gives "amr"; a name with no dot
		// gives -1 + 1 = 0 and the whole name becomes the type.
		this.fileType = audioFile.getName().substring(audioFile.getName().lastIndexOf('.')+1);
	}
	
	public String getFileType()
	{
		return this.fileType;
	}
	
	public byte[] getContent()
	{
		return this.content;
	}
}
