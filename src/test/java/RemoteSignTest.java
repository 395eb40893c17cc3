/*
 * Checks RemoteSign end to end against a SignServer started on a free loopback port. The server
 * records seals and signatures as text lines appended to the uploaded PDF, so most tests seal a
 * document and then compare what pdfVerify reports. Calls given no URL find the server through a
 * config.properties written to a temporary folder. That folder is class-wide state, and the one
 * test that swaps it also restores it.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quasadex.exception.PDFServerSignException;
import com.quasadex.model.SignBatchItem;
import com.quasadex.seal.sign.RemoteSign;

public class RemoteSignTest {

	/**
	 * It begins with %PDF, which the server requires of every upload.
	 */
	private static final String PDF_TEXT = "%PDF-1.4\n1 0 obj<<>>endobj\n%%EOF";

	private static final byte[] PDF = PDF_TEXT.getBytes(UTF_8);

	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static String url;

	private static String configDir;

	@BeforeClass
	public static void startServer() throws Exception {
		url = "http://localhost:" + SignServer.start(0).getAddress().getPort() + "/";
		configDir = tmp.newFolder().getPath();
		Files.write(new File(configDir, "config.properties").toPath(),
				("sealService.signUrl=" + url).getBytes(UTF_8));
		RemoteSign.setPropertiesPath(configDir);
	}

	private static String decode(byte[] png) throws Exception {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO
						.read(new ByteArrayInputStream(png)))));
		// PURE_BARCODE suits an unrotated generated image with nothing around the code.
		return new QRCodeReader().decode(bitmap,
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, true))
				.getText();
	}

	private static String padded(String content) {
		// The tests expect QR text to be left-justified to 200 characters and followed by CRLF:
		// "seal 7" decodes as "seal 7", then 194 spaces, then "\r\n".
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
		// 5000 characters exceed QR capacity; the test expects null instead of an exception.
		assertNull(RemoteSign.QRCode(String.format("%5000s", "x")));
	}

	@Test
	public void sealThenSealImgInfo() throws Exception {
		// Quotes, Chinese text and a backslash must survive the JSON and form encoding unchanged;
		// sealImgInfo then returns the line doSeal stored on the server.
		String seal = RemoteSign.doSeal(url, "Acme \"公司\" \\", "s1", "c1", "pw");
		assertEquals("seal s1 content=Acme \"公司\" \\ cert=c1", seal);
		assertEquals(seal, RemoteSign.sealImgInfo("s1"));
	}

	@Test
	public void signIsHmacOfTheContentAsSent() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("pw".getBytes(UTF_8), "HmacSHA256"));
		// These are characters that form encoding and JSON treat specially, so any mis-encoding
		// changes the HMAC.
		String content = "签名 \"a=1&b=2+3\"";
		assertEquals(Base64.getEncoder().encodeToString(
				mac.doFinal(content.getBytes(UTF_8))),
				RemoteSign.doSign(url, content, "c1", "pw"));
	}

	@Test
	public void pdfSealThenVerifyBothForms() throws Exception {
		byte[] sealed = RemoteSign.pdfSeal(url, "a.pdf", PDF, "s1", "c1", "pw",
				"100,200", 2);
		assertEquals("%seal s1 page=2 position=100,200",
				RemoteSign.pdfVerify(sealed));
		assertEquals("%seal s1 page=2 position=100,200",
				RemoteSign.pdfVerify(url, new ByteArrayInputStream(sealed)));
	}

	@Test
	public void verifyOfUnsealedPdfBothForms() throws Exception {
		assertEquals("unsigned", RemoteSign.pdfVerify(PDF));
		assertEquals("unsigned",
				RemoteSign.pdfVerify(url, new ByteArrayInputStream(PDF)));
	}

	@Test
	public void pdfSealBatchSealsEachItem() throws Exception {
		// Each item becomes its own %seal line, in list order.
		byte[] sealed = RemoteSign.pdfSealBatch(url, "a.pdf", PDF, "s1", "c1",
				"pw", Arrays.asList(new SignBatchItem(1, "10,10", "first"),
						new SignBatchItem(3, "20,20", "second")));
		assertEquals("%seal s1 page=1 position=10,10 content=first\n"
				+ "%seal s1 page=3 position=20,20 content=second",
				RemoteSign.pdfVerify(sealed));
	}

	@Test
	public void unorderedSealAddsSealInfo() throws Exception {
		byte[] sealed = RemoteSign.pdfUnorderedSeal(url,
				new ByteArrayInputStream(PDF),
				new ByteArrayInputStream("s1 page=1".getBytes(UTF_8)));
		assertEquals("%seal s1 page=1", RemoteSign.pdfVerify(sealed));
	}

	@Test
	public void textSignAndSealCarriesXmlCommand() throws Exception {
		String xml = "<sign cert=\"c1\">签 & 章</sign>";
		// The server appends "\n%sign " + xml + "\n" to the uploaded bytes.
		assertEquals(PDF_TEXT + "\n%sign " + xml + "\n", new String(
				RemoteSign.textSignAndSealOnServer(url, "a.pdf", PDF, xml), UTF_8));
	}

	@Test
	public void pdfSignWithAndWithoutPdf() throws Exception {
		assertEquals(PDF_TEXT + "\n%sign <x/>\n",
				new String(RemoteSign.pdfSign("a.pdf", PDF, "<x/>"), UTF_8));
		// With no PDF, the server starts from a bare "%PDF-1.4" header.
		assertEquals("%PDF-1.4\n%sign <x/>\n",
				new String(RemoteSign.pdfSign(null, null, "<x/>"), UTF_8));
	}

	@Test
	public void hashPreSealThenMergeGivesThePdfThatWasHashed() throws Exception {
		// The test expects the returned hash to be the Base64 form of a SHA-256 digest.
		String hash = RemoteSign.hashPreSealPDF(url, PDF, "img", "5,5", 1, 0, 1);
		byte[] merged = RemoteSign.mergePDFSealResult(url, "sig");
		// The merge adds "\n%sign sig\n", which is 11 bytes (1+5+1+3+1), so cutting them leaves
		// the pre-sealed PDF whose digest was returned.
		byte[] preSealed = Arrays.copyOf(merged, merged.length - 11);
		assertEquals(hash, Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(preSealed)));
		assertEquals("%seal page=1 position=5,5\n%sign sig",
				RemoteSign.pdfVerify(merged));
	}

	@Test(expected = PDFServerSignException.class)
	public void nonPdfUploadIsRefused() throws Exception {
		// The server refuses bytes that do not start with %PDF with a non-200 status, which
		// reaches the caller as PDFServerSignException.
		RemoteSign.pdfSeal(url, "a.txt", "hello".getBytes(UTF_8), "s1", "c1",
				"pw", "1,1", 1);
	}

	@Test(expected = PDFServerSignException.class)
	public void unknownSealIsRefused() throws Exception {
		// No seal of that name was stored, so the server answers 404.
		RemoteSign.sealImgInfo("no-such-seal");
	}

	@Test(expected = IOException.class)
	public void missingConfigFileIsAnIOException() throws Exception {
		// A fresh empty folder has no config.properties, so loading fails with
		// FileNotFoundException, which is an IOException.
		RemoteSign.setPropertiesPath(tmp.newFolder().getPath());
		try {
			RemoteSign.pdfVerify(PDF);
		} finally {
			// Restoring in finally keeps the shared config pointing at the server for tests that
			// run later.
			RemoteSign.setPropertiesPath(configDir);
		}
	}

}
