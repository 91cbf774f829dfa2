package com.belvarex.plugin.ui.syssettings;

/**
 * A feedback message and its reply: element of "feedbacks" in the call.feedback.get answer
 * (Gson), or built locally for a message not yet on the server (fail).
 */
public class Feedback {
	private String content;
	// "1" text, "2" picture url
	private String contentType;
	private String createDate;
	private String reContent;
	private String reDate;
	private boolean fail;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getReContent() {
		return reContent;
	}

	public String getReDate() {
		return reDate;
	}

	public boolean isFail() {
		return fail;
	}

	public void setFail(boolean fail) {
		this.fail = fail;
	}
}
