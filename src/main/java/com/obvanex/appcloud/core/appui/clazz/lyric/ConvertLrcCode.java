/*
 * Picks a charset name for decoding a text file by reading at most its first 4096 bytes.
 * charsetDetector fills the sample and checks for a byte order mark, then passes the sample to
 * isUtf8, which tries a strict UTF-8 decode; anything that fails falls back to GBK.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the charset of a lyric or text file. Used by the lyrics and the e-book reader.
 */
public class ConvertLrcCode {

	private static final int SAMPLE_SIZE = 4096;
	private static final String DEFAULT_CHARSET = "GBK";

	/**
	 * A byte order mark decides first (UTF-16LE, UTF-16BE, UTF-8); else "UTF-8" when the first
	 * bytes decode as strict UTF-8, else "GBK". Never returns null; an unreadable file gives "GBK".
	 */
	public static String charsetDetector(File file) {
		byte[] buf = new byte[SAMPLE_SIZE];
		int len = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int n;
			// read may return fewer bytes than asked, so it loops until the buffer is full or read
			// returns -1 at end of stream; a 100-byte file gives len 100 after two reads.
			while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
			}
		} catch (IOException e) {
			// A failure to open or read returns the fallback at once, without looking at any bytes
			// already read.
			return DEFAULT_CHARSET;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// Masking with 0xff turns the signed byte into 0..255 so it can be compared with 0xFF or
		// 0xFE.
		if (len >= 2 && (buf[0] & 0xff) == 0xFF && (buf[1] & 0xff) == 0xFE) {
			return "UTF-16LE";
		}
		if (len >= 2 && (buf[0] & 0xff) == 0xFE && (buf[1] & 0xff) == 0xFF) {
			return "UTF-16BE";
		}
		if (len >= 3 && (buf[0] & 0xff) == 0xEF && (buf[1] & 0xff) == 0xBB
				&& (buf[2] & 0xff) == 0xBF) {
			return "UTF-8";
		}
		// An empty file or a pure ASCII sample decodes without error, so both give "UTF-8".
		return isUtf8(buf, len) ? "UTF-8" : DEFAULT_CHARSET;
	}

	/**
	 * A multi-byte sequence cut by the end of the sample is allowed: decoding with endOfInput false
	 * leaves it unread instead of reporting it.
	 */
	private static boolean isUtf8(byte[] buf, int len) {
		CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer in = ByteBuffer.wrap(buf, 0, len);
		// UTF-8 never yields more chars than bytes, so this buffer cannot overflow and decoding
		// stops only on bad input or an incomplete tail.
		CharBuffer out = CharBuffer.allocate(len + 1);
		CoderResult result = decoder.decode(in, out, false);
		// A cut sequence leaves at most 3 bytes unread; a sample ending in E4 B8 leaves 2 and
		// still counts as UTF-8.
		return !result.isError() && in.remaining() < 4;
	}
}
