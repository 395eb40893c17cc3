import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quasadex.seal.sign.RemoteSign;

public class RemoteSignTest {

	private static String decode(byte[] png) throws Exception {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO
						.read(new ByteArrayInputStream(png)))));
		return new QRCodeReader().decode(bitmap,
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, true))
				.getText();
	}

	private static String padded(String content) {
		return String.format("%-200s\r\n", content);
	}

	@Test
	public void qrCodeBase64DecodesToPaddedContent() throws Exception {
		String png = RemoteSign.QRCode("https://example.com/v?id=42");
		assertEquals(padded("https://example.com/v?id=42"),
				decode(Base64.getDecoder().decode(png)));
	}

	@Test
	public void qrCodeToStreamDecodesToPaddedContent() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		RemoteSign.QRCode("seal 7", os);
		assertEquals(padded("seal 7"), decode(os.toByteArray()));
	}

	@Test
	public void qrCodeOfTooLongContentIsNull() {
		assertNull(RemoteSign.QRCode(String.format("%5000s", "x")));
	}

}
