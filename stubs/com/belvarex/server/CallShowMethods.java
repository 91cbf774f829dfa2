// Stand-in for the app server's call-show catalogue (call.called.pages.get) and the show files it serves.
package com.belvarex.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The shows a fresh server holds: a web page (animationtype 0, a zip with index.html, thumbnail.png
 * and photo.png) and a GIF (animationtype 1). Each is made here and served under /call-server/file.
 */
class CallShowMethods implements AppServer.Methods {
	@Override
	public Map<String, Object> answer(AppServer server, String method, Map<String, String> p, Map<String, Object> ok) throws Exception {
		if (!method.equals("call.called.pages.get"))
			return null;
		List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
		pages.add(show(server, 70, "小逗比", 0, new Color(0x1E88E5)));
		pages.add(show(server, 71, "超人", 1, new Color(0xE53935)));
		ok.put("pages", pages);
		return ok;
	}

	private static Map<String, Object> show(AppServer server, int id, String name, int type, Color color) throws Exception {
		String file = server.url() + "/call-server/file?id=anim" + id;
		byte[] logo = image(color, "png");
		String page = "<html><body style='background:#263238;color:#fff;text-align:center'><h1 id='n'>" + name + "</h1><p id='p'></p>"
				+ "<button onclick='webfunction.refuse()'>拒接</button> <button onclick='webfunction.answer()'>接听</button>"
				+ "<script>n.textContent=webfunction.getCaller();p.textContent=webfunction.getPhoneNum()+' '+webfunction.getLocal();</script></body></html>";
		server.files.put("anim" + id + ".png", logo);
		server.files.put("anim" + id + ".html", page.getBytes("UTF-8"));
		if (type == 1) {
			server.files.put("anim" + id, image(color, "gif"));
		} else {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zip);
			for (Object[] entry : new Object[][] {{"index.html", page.getBytes("UTF-8")}, {"thumbnail.png", logo}, {"photo.png", logo}}) {
				out.putNextEntry(new ZipEntry((String) entry[0]));
				out.write((byte[]) entry[1]);
				out.closeEntry();
			}
			out.close();
			server.files.put("anim" + id, zip.toByteArray());
		}
		return AppServer.map("id", id, "name", name, "animationtype", type, "zipUrl", file, "logoUrl", file + ".png",
				"previewUrl", file + (type == 1 ? "" : ".html"));
	}

	private static byte[] image(Color color, String format) throws Exception {
		BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 90, 160);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
