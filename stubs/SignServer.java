/*
 * Stand-in for the remote seal and signature server that RemoteSign posts to; the real
 * one can't be had here. It answers from what it is sent: a seal or signature is a text
 * line appended to the uploaded PDF, a text signature is an HMAC-SHA256.
 * Start: java stubs/SignServer.java [port]   (default 8080, loopback)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SignServer {

	/** The params key, read from the same setting as RemoteSign's. */
	private static final String KEY = System.getProperty("sealService.key",
			"CHANGE_ME_16CHAR");

	/** A "key":"value" pair of the JSON, the value still escaped. */
	private static final Pattern PAIR = Pattern.compile(
			"\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");

	private static final Map<String, String> seals = new HashMap<>();

	private static byte[] pending;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("SignServer on http://localhost:"
				+ server.getAddress().getPort() + "/");
	}

	/** Starts the server on a loopback port, 0 for a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", SignServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		byte[] out;
		try {
			out = answer(ex.getRequestURI().getPath(), parts(ex));
		} catch (Failure f) {
			code = f.code;
			out = f.getMessage().getBytes(UTF_8);
		} catch (Exception e) {
			code = 400;
			out = ("bad request: " + e).getBytes(UTF_8);
		}
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static synchronized byte[] answer(String path,
			Map<String, byte[]> parts) throws Exception {
		Map<String, String> p = params(parts.get("params"));
		switch (path) {
		case "/webapp/serverSeal.do":
			need(p, "password");
			String seal = "seal " + need(p, "sealUnique") + " content="
					+ need(p, "content") + " cert=" + need(p, "certUnique");
			seals.put(p.get("sealUnique"), seal);
			return seal.getBytes(UTF_8);
		case "/webapp/serverSign.do":
			need(p, "certUnique");
			if (need(p, "password").isEmpty())
				throw new Failure(400, "empty password");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(p.get("password").getBytes(UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encode(
					mac.doFinal(need(p, "content").getBytes(UTF_8)));
		case "/webapp/serverPdfSeal.do":
			return append(pdf(parts, "fileData"), "%seal " + need(p, "sealUnique")
					+ " page=" + need(p, "pageNo") + " position=" + need(p, "position"));
		case "/webapp/serverPdfSealBatch.do":
			byte[] sealed = pdf(parts, "fileData");
			String prefix = "%seal " + need(p, "sealUnique");
			int at = p.get("").indexOf("\"batchSignItem\":[{");
			if (at < 0)
				throw new Failure(400, "missing field batchSignItem");
			StringBuilder items = new StringBuilder();
			Matcher x = PAIR.matcher(p.get("").substring(at));
			while (x.find())
				items.append("page".equals(x.group(1)) ? "\n" + prefix : "")
						.append(' ').append(x.group(1)).append('=')
						.append(x.group(2).replaceAll("\\\\(.)", "$1"));
			for (String item : items.substring(1).split("\n"))
				sealed = append(sealed, item);
			return sealed;
		case "/unorderedPdfSeal/signPdf.do":
			byte[] info = parts.get("sealInfo");
			if (info == null)
				throw new Failure(400, "missing file sealInfo");
			return append(pdf(parts, "pdf"), "%seal " + new String(info, UTF_8).trim());
		case "/webapp/verifySign.do":
			StringBuilder found = new StringBuilder();
			for (String line : new String(pdf(parts, "fileData"), UTF_8).split("\r?\n"))
				if (line.startsWith("%seal") || line.startsWith("%sign"))
					found.append(line).append('\n');
			return (found.length() == 0 ? "unsigned" : found.toString().trim())
					.getBytes(UTF_8);
		case "/webapp/textSignAndSeal.do":
			byte[] doc = parts.containsKey("fileData") ? pdf(parts, "fileData")
					: "%PDF-1.4".getBytes(UTF_8);
			return append(doc, "%sign " + need(p, "signXMLCommand"));
		case "/webapp/hashPreSealPDF.do":
			need(p, "sealImg");
			need(p, "isSM2Cert");
			need(p, "isShowSeal");
			pending = append(pdf(parts, "fileData"), "%seal page="
					+ need(p, "pageNo") + " position=" + need(p, "position"));
			return MessageDigest.getInstance("SHA-256").digest(pending);
		case "/webapp/mergePDFSealResult.do":
			if (pending == null)
				throw new Failure(400, "no pre-sealed PDF pending");
			byte[] merged = append(pending, "%sign " + need(p, "signature"));
			pending = null;
			return merged;
		case "/webapp/sealImgInfo.do":
			String known = seals.get(need(p, "sealUnique"));
			if (known == null)
				throw new Failure(404, "unknown seal " + p.get("sealUnique"));
			return known.getBytes(UTF_8);
		default:
			throw new Failure(404, "no such path " + path);
		}
	}

	/** The form fields or multipart parts of the request body, as bytes. */
	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = ex.getRequestBody().read(chunk)) > 0;)
			buf.write(chunk, 0, n);
		String body = new String(buf.toByteArray(), ISO_8859_1);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, byte[]> parts = new HashMap<>();
		if (!type.contains("boundary=")) {
			for (String field : body.split("&"))
				if (field.indexOf('=') > 0)
					parts.put(field.substring(0, field.indexOf('=')),
							field.substring(field.indexOf('=') + 1).getBytes(ISO_8859_1));
			return parts;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"") + 6;
			if (head > 0 && name > 5)
				parts.put(part.substring(name, part.indexOf('"', name)),
						part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
		}
		return parts;
	}

	/** Hex, then AES, then URL encoding, then the flat JSON, undone; "" holds the JSON. */
	private static Map<String, String> params(byte[] hex) {
		Map<String, String> p = new HashMap<>();
		if (hex == null)
			return p;
		try {
			byte[] data = new byte[hex.length / 2];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2, ISO_8859_1), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "AES"));
			String json = URLDecoder.decode(new String(cipher.doFinal(data), UTF_8), "UTF-8");
			p.put("", json);
			Matcher x = PAIR.matcher(json);
			while (x.find())
				p.putIfAbsent(x.group(1), x.group(2).replaceAll("\\\\(.)", "$1"));
			return p;
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw new Failure(400, "unreadable params");
		}
	}

	private static String need(Map<String, String> p, String key) {
		if (!p.containsKey(key))
			throw new Failure(400, "missing field " + key);
		return p.get(key);
	}

	private static byte[] pdf(Map<String, byte[]> parts, String name) {
		byte[] file = parts.get(name);
		if (file == null || !new String(file, ISO_8859_1).startsWith("%PDF"))
			throw new Failure(400, name + " is missing or not a PDF");
		return file;
	}

	/** The document followed by the line, its line breaks made spaces. */
	private static byte[] append(byte[] doc, String line) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(doc);
		out.write(("\n" + line.replaceAll("\\R", " ") + "\n").getBytes(UTF_8));
		return out.toByteArray();
	}

	private static class Failure extends RuntimeException {

		private final int code;

		Failure(int code, String reason) {
			super(reason);
			this.code = code;
		}
	}

}
