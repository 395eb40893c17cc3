/*
 * Builds and sends one HTTP POST with HttpURLConnection. Callers add text and file fields, then
 * doPostFile encodes them as multipart/form-data, while doPost(url, body) sends a ready form body
 * and ignores any added fields. Both paths go through send, which treats any status but 200 as
 * failure and throws PDFServerSignException carrying the response text.
 */
package com.quasadex.util;

import com.quasadex.exception.PDFServerSignException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * HTTP POST请求，一个实例对应一次请求
 */
public class HttpUtil {

	/**
	 * Insertion-ordered, so parts go out in the order added; adding the same name again replaces
	 * the value but keeps its first position.
	 */
	private final Map<String, String> textParams = new LinkedHashMap<String, String>();

	private final Map<String, ByteFile> fileParams = new LinkedHashMap<String, ByteFile>();

	public void addTextParams(String name, String value) {
		textParams.put(name, value);
	}

	public void addFileParameter(String name, ByteFile file) {
		fileParams.put(name, file);
	}

	/**
	 * 以application/x-www-form-urlencoded提交请求体
	 * 
	 * @return 服务器返回的UTF-8文本
	 */
	public String doPost(String url, byte[] body) throws IOException,
			PDFServerSignException {
		return new String(send(url, "application/x-www-form-urlencoded", body),
				StandardCharsets.UTF_8);
	}

	/**
	 * 同doPostFile
	 */
	public byte[] doPost(String url) throws IOException,
			PDFServerSignException {
		return doPostFile(url);
	}

	/**
	 * 以multipart/form-data提交已添加的文本与文件参数
	 * 
	 * @return 服务器返回的字节
	 */
	public byte[] doPostFile(String url) throws IOException,
			PDFServerSignException {
		// A random boundary keeps the delimiter from matching text inside the uploaded bytes.
		String boundary = "----" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : textParams.entrySet()) {
			writePart(body, boundary, e.getKey(), null, e.getValue()
					.getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, ByteFile> e : fileParams.entrySet()) {
			writePart(body, boundary, e.getKey(), e.getValue().getName(), e
					.getValue().getBytes());
		}
		// The closing delimiter adds two trailing dashes; one field a=1 gives
		// "--B\r\nContent-Disposition: form-data; name="a"\r\n\r\n1\r\n--B--\r\n".
		body.write(("--" + boundary + "--\r\n")
				.getBytes(StandardCharsets.UTF_8));
		return send(url, "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
	}

	private static void writePart(ByteArrayOutputStream body, String boundary,
			String name, String fileName, byte[] data) throws IOException {
		StringBuilder head = new StringBuilder("--").append(boundary)
				.append("\r\nContent-Disposition: form-data; name=\"")
				.append(name).append('"');
		// Text parts carry neither filename nor Content-Type; file parts are declared as
		// octet-stream.
		if (fileName != null) {
			head.append("; filename=\"").append(fileName)
					.append("\"\r\nContent-Type: application/octet-stream");
		}
		head.append("\r\n\r\n");
		body.write(head.toString().getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] send(String url, String contentType, byte[] body)
			throws IOException, PDFServerSignException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
			int status = conn.getResponseCode();
			// Error responses are read from the error stream, which may be null, in which case the
			// exception message is empty.
			InputStream in = status == 200 ? conn.getInputStream() : conn
					.getErrorStream();
			byte[] answer = in == null ? new byte[0] : IOUtils.toByteArray(in);
			if (status != 200)
				throw new PDFServerSignException(new String(answer,
						StandardCharsets.UTF_8));
			return answer;
		} finally {
			// disconnect runs even when writing or reading throws.
			conn.disconnect();
		}
	}

}
