package com.syvinex.VGirl3;

import javax.microedition.lcdui.Image;

import com.al.engine.core.AssetLoader;

/**
 * Reads a content message: its header, url ("" for none), script ("" for none), the count of its
 * images and each image's bytes, the count of its next items and each one's request type and data,
 * then the count of its soft key labels and each label.
 */
class ContentParser {

	private final String header;

	private final String url;

	private final String script;

	private final Image[] images;

	private final AssetLoader[] navItems;

	private final String[] softKeyLabels;

	ContentParser(AssetLoader content) {
		content.reset();
		header = content.readString();
		url = orNull(content.readString());
		script = orNull(content.readString());
		Image[] read = new Image[content.readInt()];
		for (int i = 0; i < read.length; i++) {
			byte[] png = content.readBytes();
			read[i] = Image.createImage(png, 0, png.length);
		}
		images = read.length > 0 ? read : null;
		navItems = new AssetLoader[content.readInt()];
		for (int i = 0; i < navItems.length; i++) {
			String type = content.readString();
			navItems[i] = new AssetLoader(1, type, (content.readString() + "\n").getBytes(), null);
		}
		softKeyLabels = new String[content.readInt()];
		for (int i = 0; i < softKeyLabels.length; i++) {
			softKeyLabels[i] = content.readString();
		}
		content.reset();
	}

	private static String orNull(String field) {
		return field.length() > 0 ? field : null;
	}

	String getHeader() {
		return header;
	}

	String getUrl() {
		return url;
	}

	String getScript() {
		return script;
	}

	/** @return the images, or null for none */
	Image[] getImages() {
		return images;
	}

	AssetLoader[] getNavItems() {
		return navItems;
	}

	String[] getSoftKeyLabels() {
		return softKeyLabels;
	}
}
