/*
 * Splits the pay service's raw answer into its key={...} parts (resultStatus, memo and result),
 * then takes sign_type and sign from the result's quoted pairs. The description is the memo when
 * it is not empty, otherwise a fixed text for the status code.
 */
package com.obvanex.appcloud.alipay;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pay service's answer, e.g. resultStatus={9000};memo={...};result={...}. Parts missing from
 * the answer (or a null answer) leave their fields null.
 */
public class Result {

	public String resultStatus;

	public String resultStatusDes;

	/** No key to check the returned signature with is held here, so it never counts as verified. */
	public boolean isSignOk = false;

	public String signType;

	public String sign;

	private String mResult;

	public Result(String raw) {
		resultStatus = getPart(raw, "resultStatus");
		String memo = getPart(raw, "memo");
		mResult = getPart(raw, "result");
		signType = getQuoted(mResult, "sign_type");
		sign = getQuoted(mResult, "sign");
		if (!TextUtils.isEmpty(memo)) {
			resultStatusDes = memo;
		} else if (resultStatus != null) {
			resultStatusDes = getStatusDes(resultStatus);
		}
	}

	public String getResult() {
		return mResult;
	}

	/** The text between key={ and the } that closes that part (followed by ';' or the end). */
	private static String getPart(String raw, String key) {
		if (raw == null) {
			return null;
		}
		String begin = key + "={";
		// A key counts only at the very start or right after ';', so the same text inside another
		// part's value does not match.
		int start = raw.startsWith(begin) ? 0 : raw.indexOf(";" + begin);
		if (start < 0) {
			return null;
		}
		start = raw.indexOf(begin, start) + begin.length();
		// A part ends at the first "};" after it, or for the last part at the final '}'; e.g.
		// memo={} gives an empty string, not null.
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf("}");
		}
		return end < start ? null : raw.substring(start, end);
	}

	/** The value of key="..." among the &-separated pairs of the result content. */
	private static String getQuoted(String content, String key) {
		if (content == null) {
			return null;
		}
		// E.g. a="1"&sign_type="RSA"&sign="xyz" gives RSA for sign_type and xyz for sign; the
		// (?:^|&) prefix anchors the key at the start of a pair.
		Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(content);
		return m.find() ? m.group(1) : null;
	}

	private static String getStatusDes(String status) {
		if ("9000".equals(status)) {
			return "订单支付成功";
		} else if ("8000".equals(status)) {
			return "正在处理中";
		} else if ("4000".equals(status)) {
			return "订单支付失败";
		} else if ("6001".equals(status)) {
			return "用户中途取消";
		} else if ("6002".equals(status)) {
			return "网络连接出错";
		}
		// Any other code, or none of the listed ones, gets the generic failure text.
		return "支付失败";
	}
}
