package com.dorridex.omni.client.utils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * 消息处理
 */
public class DumpMsg {

	/**
	 * Appends to the file rather than overwriting it.
	 */
	public static void dump(String filePath, String message) {
		dump(filePath, message, true);
	}

	/**
	 * append: true adds to the file, false truncates it; text is written as UTF-8, and failures
	 * are only printed, never thrown.
	 */
	public static void dump(String filePath, String message, boolean append) {
		FileOutputStream out = null;
		DataOutputStream output = null;
		BufferedWriter bw = null;
		try {
			// 指定文件编码格式
			File rfile = new File(filePath);
			out = new FileOutputStream(rfile, append);
			output = new DataOutputStream(out);
			bw = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
			bw.write(message);
		} catch (Exception e) {
			System.out.println(String.format("on dump file [%1$s] error:%2$s", filePath, e.getMessage()));
		} finally {
			// The writer is released first so its buffered text reaches the file before the inner
			// streams.
			ReleaseObject.release(bw);
			ReleaseObject.release(output);
			ReleaseObject.release(out);
		}
	}

}
