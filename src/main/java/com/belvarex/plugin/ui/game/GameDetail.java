package com.belvarex.plugin.ui.game;

/**
 * A game ("games" of call.game.list.get), parsed by Gson; size in MB, count the players.
 */
public class GameDetail {
	private long id;
	private String name;
	private String url;
	private java.util.List<String> picUrls;
	private String picCode;
	private double size;
	private String content;
	private int count;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public java.util.List<String> getPicUrls() {
		return picUrls;
	}

	public String getPicCode() {
		return picCode;
	}

	public double getSize() {
		return size;
	}

	public String getContent() {
		return content;
	}

	public int getCount() {
		return count;
	}
}
