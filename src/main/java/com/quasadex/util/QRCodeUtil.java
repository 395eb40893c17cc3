/*
 * Renders text as a QR code image of the given size in two ARGB colours, optionally stamping a
 * logo over its middle.
 */
package com.quasadex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeUtil {

	/**
	 * 生成二维码图片，logo可为null，颜色为ARGB
	 */
	public static BufferedImage getImage(String content, int width,
			int height, Image logo, int margin, int backColor, int foreColor)
			throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
				EncodeHintType.class);
		// UTF-8 lets non-ASCII text be encoded; the margin is the quiet zone, counted in modules.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, margin);
		BitMatrix matrix = new QRCodeWriter().encode(content,
				BarcodeFormat.QR_CODE, width, height, hints);
		BufferedImage image = MatrixToImageWriter.toBufferedImage(matrix,
				new MatrixToImageConfig(foreColor, backColor));
		if (logo != null) {
			// The logo is scaled to a fifth of each side and centred: a 300x300 code gets a 60x60
			// logo at 120,120.
			int w = image.getWidth() / 5, h = image.getHeight() / 5;
			Graphics2D g = image.createGraphics();
			g.drawImage(logo, (image.getWidth() - w) / 2,
					(image.getHeight() - h) / 2, w, h, null);
			g.dispose();
		}
		return image;
	}

}
