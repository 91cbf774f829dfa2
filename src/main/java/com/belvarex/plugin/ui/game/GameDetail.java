package com.belvarex.plugin.ui.game;

import java.util.List;

/** A game, element of "games" in the call.game.list.get answer (Gson). */
public class GameDetail {
	private long id;
	private String name;
	private String url;
	// icon url = picUrls.get(0) + picCode
	private List<String> picUrls;
	private String picCode;
	// size in MB
	private double size;
	private String content;
	// number of players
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

	public List<String> getPicUrls() {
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
