/*
 * Client helpers that send seal, signature, PDF stamping, verification and seal-image requests to
 * a remote service over HTTP, plus local QR code image generation. Each remote method appends a
 * fixed endpoint path to a base URL. That base is either passed in as interUrl or read through
 * Config under the key name held in server_url. The method then builds a small JSON object by
 * hand, using escape for text values. The JSON is URL-encoded as UTF-8, encrypted with AesUtils
 * under the shared key and sent as the params field, while PDFs and other binary inputs travel as
 * file parts beside it. hashPreSealPDF and mergePDFSealResult form a two-call flow: a digest is
 * fetched first and a signature is submitted afterwards.
 */
package com.quasadex.seal.sign;

import com.quasadex.encoder.Base64;
import com.quasadex.exception.PDFServerSignException;
import com.quasadex.model.SignBatchItem;
import com.quasadex.util.AesUtils;
import com.quasadex.util.ByteFile;
import com.quasadex.util.Config;
import com.quasadex.util.HttpUtil;
import com.quasadex.util.QRCodeUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class RemoteSign {

	/**
	 * Read once, when the class loads, from the sealService.key system property, with a built-in
	 * fallback; setting the property later does not change it. Every encrypted params value uses
	 * this key.
	 */
	private static final String key = System.getProperty("sealService.key",
			"CHANGE_ME_16CHAR");

	/**
	 * Holds a configuration key name, not a URL; the methods without an interUrl argument look it
	 * up through Config and append their endpoint path to the result.
	 */
	private static String server_url = "sealService.signUrl";

	public static void setPropertiesPath(String path) {
		// Null or empty paths are ignored, so Config keeps whatever directory it already had.
		if (path != null && !"".equals(path))
			Config.setConfigFileDir(path);
	}

	/** JSON字符串转义 */
	private static String escape(String value) {
		// Backslashes are doubled before quotes are escaped; in the reverse order the backslash
		// added for each quote would itself be doubled. Example: input a"b\ becomes a\"b\\. A null
		// value becomes the text null through String.valueOf, so it is sent as the quoted string
		// "null" rather than as a JSON null.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * 远程服务印章制作
	 * 
	 * @param content
	 *            印章内容
	 * @param sealUnique
	 *            印章唯一标识
	 * @param certUnique
	 *            证书唯一标识
	 * @param password
	 *            证书密码
	 * @return 服务器返回结果
	 */
	public static String doSeal(String interUrl, String content,
			String sealUnique, String certUnique, String password)
			throws Exception {
		// The endpoint path is concatenated with no separator, so interUrl must already end with
		// the slash the service expects; a base ending in /app/ yields /app/webapp/serverSeal.do.
		interUrl += "webapp/serverSeal.do";
		StringBuffer params = new StringBuffer();
		StringBuilder json = new StringBuilder();
		json.append("{\"content\":\"").append(escape(content))
				.append("\",\"certUnique\":\"").append(escape(certUnique))
				.append("\",\"sealUnique\":\"").append(escape(sealUnique))
				.append("\",\"password\":\"").append(escape(password))
				.append("\"}");
		// The JSON is URL-encoded before encryption, and the encrypted text becomes the whole form
		// body as params=<ciphertext>; the ciphertext is not URL-encoded again.
		params.append("params=").append(
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));
		// The body bytes come from the platform default charset, and this doPost overload returns
		// the reply as a String.
		return new HttpUtil().doPost(interUrl, params.toString().getBytes());
	}

	/**
	 * 远程签名，接口返回签名结果
	 * 
	 * @param content
	 *            待签名字符串
	 * @param certUnique
	 *            证书唯一值
	 * @param password
	 *            证书密码
	 * @return 服务器返回的签名结果
	 */
	public static String doSign(String interUrl, String content,
			String certUnique, String password) throws Exception {
		// Same request shape as doSeal without sealUnique: build the JSON, URL-encode it, encrypt
		// it and post it as a params= form body.
		interUrl += "webapp/serverSign.do";
		StringBuffer params = new StringBuffer();
		StringBuilder json = new StringBuilder();
		json.append("{\"content\":\"").append(escape(content))
				.append("\",\"certUnique\":\"").append(escape(certUnique))
				.append("\",\"password\":\"").append(escape(password))
				.append("\"}");
		params.append("params=").append(
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));

		return new HttpUtil().doPost(interUrl, params.toString().getBytes());
	}

	/**
	 * 远程服务器PDF印章
	 * 
	 * @param pdfName
	 *            待签章PDF名字
	 * @param pdfBytes
	 *            待签章PDF
	 * @param sealUnique
	 *            印章唯一值
	 * @param certUnique
	 *            证书唯一值
	 * @param password
	 *            证书密码
	 * @param position
	 *            签章位置
	 * @param pageNo
	 *            盖章的页码
	 * @return PDF签章结果
	 */
	public static byte[] pdfSeal(String interUrl, String pdfName,
			byte[] pdfBytes, String sealUnique, String certUnique,
			String password, String position, int pageNo) throws Exception {
		// Unlike doSeal, the PDF goes as a file part named fileData, params is added as a separate
		// text field on the same HttpUtil, and doPost(url) returns raw bytes.
		interUrl += "webapp/serverPdfSeal.do";
		HttpUtil util = new HttpUtil();
		ByteFile file = new ByteFile(pdfName, pdfBytes);
		util.addFileParameter("fileData", file);

		StringBuilder json = new StringBuilder();
		// pageNo is written inside quotes, so the service receives it as a string such as "3", not
		// as a JSON number.
		json.append("{\"certUnique\":\"").append(escape(certUnique))
				.append("\",\"sealUnique\":\"").append(escape(sealUnique))
				.append("\",\"password\":\"").append(escape(password))
				.append("\",\"position\":\"").append(escape(position))
				.append("\",\"pageNo\":\"").append(pageNo)
				.append("\"}");
		util.addTextParams("params",
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));
		return util.doPost(interUrl);
	}

	/**
	 * 远程服务器PDF批量印章
	 * 
	 * @param pdfName
	 *            待签章PDF名字
	 * @param pdfBytes
	 *            待签章PDF
	 * @param sealUnique
	 *            印章唯一值
	 * @param certUnique
	 *            证书唯一值
	 * @param password
	 *            证书密码
	 * @param signPositionList
	 *            各签章的页码、位置与内容
	 * @return PDF签章结果
	 */
	public static byte[] pdfSealBatch(String interUrl, String pdfName,
			byte[] pdfBytes, String sealUnique, String certUnique,
			String password, List<SignBatchItem> signPositionList)
			throws Exception {
		interUrl += "webapp/serverPdfSealBatch.do";
		HttpUtil util = new HttpUtil();
		ByteFile file = new ByteFile(pdfName, pdfBytes);
		util.addFileParameter("fileData", file);

		StringBuilder sb = new StringBuilder();
		sb.append("{\"certUnique\":\"").append(escape(certUnique))
				.append("\",\"sealUnique\":\"").append(escape(sealUnique))
				.append("\",\"password\":\"").append(escape(password))
				.append("\",\"batchSignItem\":").append("[");
		// Each item is emitted as an object followed by a comma; page is appended as-is, while
		// position and content are escaped. A null list throws NullPointerException here, before
		// any request is sent.
		for (int i = 0; i < signPositionList.size(); i++) {
			SignBatchItem signPosition = signPositionList.get(i);
			sb.append("{\"page\":\"");
			sb.append(signPosition.getPage());
			sb.append("\",\"position\":\"");
			sb.append(escape(signPosition.getPosition()));
			sb.append("\",\"content\":\"");
			sb.append(escape(signPosition.getContent()));
			sb.append("\"},");
		}
		// remove the trailing comma after the last item
		if (!signPositionList.isEmpty()) {
			// Only the comma after the last object is removed, so two items give [{...},{...}]. An
			// empty list skips this step so that the opening [ is not deleted, leaving
			// batchSignItem:[].
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]}");
		util.addTextParams("params",
				AesUtils.encrypttoStr(
						URLEncoder.encode(sb.toString(), "UTF-8"), key));

		return util.doPost(interUrl);
	}
	
	/**
	 * 远程pdf顺序无关签章
	 * 
	 * @param pdfBytes  背景流
	 * @param sealInfos     印章信息
	 * @return PDF签章结果
	 */
	public static byte[] pdfUnorderedSeal(String interUrl, InputStream pdfBytes, InputStream sealInfos)
			throws Exception {
		// This endpoint sits under unorderedPdfSeal/ rather than webapp/ and sends no encrypted
		// params, only two file parts.
		interUrl += "unorderedPdfSeal/signPdf.do";
		HttpUtil util = new HttpUtil();
		// Both streams are read fully into memory and are not closed here; the caller still owns
		// them.
		ByteFile pdfFile = new ByteFile("pdfFile",IOUtils.toByteArray(pdfBytes));
		ByteFile sealInfo = new ByteFile("sealInfos", IOUtils.toByteArray(sealInfos));
		util.addFileParameter("pdf", pdfFile);
		util.addFileParameter("sealInfo", sealInfo);
		return util.doPost(interUrl);
	}


	/**
	 * 制作二维码
	 * 
	 * @param content
	 *            二维码内容
	 * @param os
	 *            PNG图片输出流
	 */
	public static void QRCode(String content, OutputStream os) {
		try {
			// The content is padded with spaces to at least 200 characters and then given a CRLF
			// ending. A 5-character input becomes 202 characters, while a longer input is kept
			// whole and only gains the two terminators. Null content throws inside the try and
			// surfaces as IllegalStateException.
			StringBuffer sb = new StringBuffer(content);
			while (sb.length() < 200) {
				sb.append(" ");
			}

			sb.append("\r\n");
			// Both QRCode overloads pass the same size, margin and colour arguments, so their
			// images match for the same content.
			BufferedImage buffImg = QRCodeUtil.getImage(sb.toString(), 58, 58,
					null, 1, 0xFFFFFFFF, 0xFFFF0000);
			ImageIO.write(buffImg, "png", os);
		} catch (Exception e) {
			// Any failure, including a write error on os, is rethrown unchecked; os is written to
			// but never closed here.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 制作二维码
	 * 
	 * @param content
	 *            二维码内容
	 * @return PNG图片的base64，失败则返回null
	 */
	public static String QRCode(String content) {
		// Unlike the stream overload, failures are printed and yield null instead of an exception,
		// so callers must check for null.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			StringBuffer sb = new StringBuffer(content);
			while (sb.length() < 200) {
				sb.append(" ");
			}
			sb.append("\r\n");
			BufferedImage buffImg = QRCodeUtil.getImage(sb.toString(), 58, 58,
					null, 1, 0xFFFFFFFF, 0xFFFF0000);
			ImageIO.write(buffImg, "png", baos);
			byte[] imgBytes = baos.toByteArray();
			// The PNG bytes are Base64-encoded, and the encoder output is converted into the
			// returned String.
			String imgB64 = new String(Base64.encode(imgBytes));
			return imgB64;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This cleanup runs on the success path too, after the return value has already been
			// computed.
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * PDF签名验签
	 * 
	 * @param stream
	 *            待验签PDF
	 * @return 验签结果
	 */
	public static String pdfVerify(String interUrl, InputStream stream)
			throws IOException, PDFServerSignException {
		// The stream is read fully into memory under the fixed file name pdfTemp and left open. No
		// params field is sent, and the raw bytes from doPostFile are decoded as UTF-8.
		interUrl += "webapp/verifySign.do";
		HttpUtil util = new HttpUtil();
		ByteFile file = new ByteFile("pdfTemp", IOUtils.toByteArray(stream));
		util.addFileParameter("fileData", file);
		return new String(util.doPostFile(interUrl), "UTF-8");
	}

	/**
	 * 远程签名，返回PDF
	 * 
	 * @param pdfName
	 *            待签名PDF名字
	 * @param pdfBytes
	 *            待签名PDFbyte[]
	 * @param signXMLCommand
	 *            待签名XML原文
	 * @return 签名后的PDF二进制数组
	 */
	public static byte[] textSignAndSealOnServer(String interUrl,
			String pdfName, byte[] pdfBytes, String signXMLCommand)
			throws IOException, PDFServerSignException {

		// Same request as pdfSign, but with a caller-supplied base and the PDF part always
		// attached, so a null pdfName or pdfBytes goes straight to ByteFile.
		interUrl += "webapp/textSignAndSeal.do";

		HttpUtil util = new HttpUtil();
		ByteFile file = new ByteFile(pdfName, pdfBytes);
		util.addFileParameter("fileData", file);

		StringBuilder json = new StringBuilder();
		json.append("{\"signXMLCommand\":\"").append(escape(signXMLCommand))
				.append("\"}");
		util.addTextParams("params",
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));
		return util.doPostFile(interUrl);
	}

	/**
	 * 透明印章 生成预签PDF,并返回原文摘要
	 * 
	 * @param pdfBytes
	 *            待签章PDF
	 * @param sealImg
	 *            印章图片
	 * @param position
	 *            签章位置
	 * @param pageNo
	 *            盖章的页码
	 * @return 原文摘要的base64
	 */
	public static String hashPreSealPDF(String interUrl, byte[] pdfBytes,
			String sealImg, String position, int pageNo, int isSM2Cert,
			int isShowSeal) throws IOException, PDFServerSignException {

		// First half of the two-call flow with mergePDFSealResult: the response bytes are treated
		// as the digest and returned Base64-encoded for the caller to sign.
		interUrl += "webapp/hashPreSealPDF.do";

		HttpUtil util = new HttpUtil();
		ByteFile file = new ByteFile("preSeal", pdfBytes);
		util.addFileParameter("fileData", file);

		StringBuilder json = new StringBuilder();

		// pageNo, isSM2Cert and isShowSeal are all sent as quoted strings, and sealImg is escaped
		// like any other text inside the same encrypted JSON.
		json.append("{\"position\":\"").append(escape(position))
				.append("\",\"sealImg\":\"").append(escape(sealImg))
				.append("\",\"pageNo\":\"").append(pageNo)
				.append("\",\"isSM2Cert\":\"").append(isSM2Cert)
				.append("\",\"isShowSeal\":\"").append(isShowSeal)
				.append("\"}");

		util.addTextParams("params",
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));
		byte[] hash = util.doPostFile(interUrl);
		return new String(Base64.encode(hash));
	}

	/**
	 * 透明印章 签章结果合成PDF
	 * 
	 * @param signature
	 *            签名结果
	 * @return 合成后的PDF
	 */
	public static byte[] mergePDFSealResult(String interUrl, String signature)
			throws IOException, PDFServerSignException {

		// Sends only the escaped signature in encrypted params, with no file part and no reference
		// to the earlier PDF, and returns the service's bytes unchanged.
		interUrl += "webapp/mergePDFSealResult.do";
		HttpUtil util = new HttpUtil();

		StringBuilder json = new StringBuilder();

		json.append("{\"signature\":\"").append(escape(signature)).append("\"}");
		util.addTextParams("params",
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));
		return util.doPostFile(interUrl);
	}

	/**
	 * 远程签名，返回PDF
	 * 
	 * @param pdfName
	 *            待签名PDF名字
	 * @param pdfBytes
	 *            待签名PDFbyte[]
	 * @param signXMLCommand
	 *            待签名XML原文
	 * @return 签名后的PDF二进制数组
	 */
	public static byte[] pdfSign(String pdfName, byte[] pdfBytes,
			String signXMLCommand) throws IOException, PDFServerSignException {

		// The base is looked up through Config under the key name in server_url, and the same
		// textSignAndSeal endpoint is used as in textSignAndSealOnServer.
		String interUrl = Config.getProperty(server_url) + "webapp/textSignAndSeal.do";
		HttpUtil util = new HttpUtil();
		// The file part is added only when both the name and the bytes are present; otherwise the
		// request carries params alone.
		if (pdfName != null && pdfBytes != null) {
			ByteFile file = new ByteFile(pdfName, pdfBytes);
			util.addFileParameter("fileData", file);
		}
		StringBuilder json = new StringBuilder();
		json.append("{\"signXMLCommand\":\"").append(escape(signXMLCommand))
				.append("\"}");
		util.addTextParams("params",
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));
		return util.doPostFile(interUrl);
	}

	/**
	 * PDF签名验签
	 * 
	 * @param pdfBytes
	 *            待验签PDF
	 * @return 验签结果
	 */
	public static String pdfVerify(byte[] pdfBytes) throws IOException,
			PDFServerSignException {
		
		// Same as the stream overload of pdfVerify, but it uses the configured base and bytes
		// already in memory.
		String interUrl = Config.getProperty(server_url) + "webapp/verifySign.do";
		HttpUtil util = new HttpUtil();
		ByteFile file = new ByteFile("pdfTemp", pdfBytes);
		util.addFileParameter("fileData", file);
		return new String(util.doPostFile(interUrl), "UTF-8");
	}

	/**
	 * 获取印模信息
	 * 
	 * @param sealUnique
	 *            印章唯一值
	 * @return 印模信息
	 */
	public static String sealImgInfo(String sealUnique) throws IOException,
			PDFServerSignException {

		// Only sealUnique is sent, and the reply bytes are decoded as UTF-8 and returned as
		// received.
		String interUrl = Config.getProperty(server_url) + "webapp/sealImgInfo.do";
		HttpUtil util = new HttpUtil();
		StringBuilder json = new StringBuilder();
		json.append("{\"sealUnique\":\"").append(escape(sealUnique)).append("\"}");
		util.addTextParams("params",
				AesUtils.encrypttoStr(
						URLEncoder.encode(json.toString(), "UTF-8"), key));
		return new String(util.doPostFile(interUrl), "UTF-8");
	}

}
