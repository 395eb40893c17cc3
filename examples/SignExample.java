/*
 * Runs one seal round trip against the server URL in args[0]: it reads the PDF at args[1], creates
 * seal "example" with certificate "cert1", stamps it on page 1 at position 100,100 and writes
 * sealed.pdf. It then prints the server's verification of those bytes and writes a QR code PNG
 * describing the file.
 */
import com.quasadex.seal.sign.RemoteSign;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Seals a PDF on the server, verifies it and writes a QR code.
 * Usage: SignExample serverUrl pdfPath
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		byte[] pdf = Files.readAllBytes(Paths.get(args[1]));
		System.out.println(RemoteSign.doSeal(args[0], "Example", "example",
				"cert1", "secret"));
		byte[] sealed = RemoteSign.pdfSeal(args[0], "in.pdf", pdf, "example",
				"cert1", "secret", "100,100", 1);
		Files.write(Paths.get("sealed.pdf"), sealed);
		System.out.println("verify: " + RemoteSign.pdfVerify(args[0],
				new ByteArrayInputStream(sealed)));
		try (OutputStream os = new FileOutputStream("qrcode.png")) {
			RemoteSign.QRCode("sealed.pdf " + sealed.length + " bytes", os);
		}
		System.out.println("wrote sealed.pdf and qrcode.png");
	}

}
