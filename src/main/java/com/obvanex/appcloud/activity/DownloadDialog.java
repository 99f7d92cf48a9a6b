/*
 * Shows the download of an install package in a small activity. It reads url, fileName and
 * fileSize from the intent, starts an ActDownloadTask for the URL and records a download
 * statistic. The task reports back through mHandler: progress messages carry a percentage in arg1
 * that updates both the text and the bar, and the completion message sets both to 100.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.net.ActDownloadTask;
import com.obvanex.appcloud.util.ActionStatistics;

public class DownloadDialog extends Activity{

	private TextView mTextViewMsg;
	private TextView mTextViewProgress;
	private ProgressBar mSeekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warn_newversion_loading);
		
		mTextViewMsg = (TextView)findViewById(R.id.tv_filesize);
		mTextViewProgress = (TextView)findViewById(R.id.tv_progress);
		LinearLayout layout = (LinearLayout)findViewById(R.id.seekbar_layout);
		mSeekBar = (ProgressBar)layout.findViewById(R.id.progress_bar);
		mSeekBar.setProgress(0);
		
		final String url = getIntent().getStringExtra("url");
		final String fileName = getIntent().getStringExtra("fileName");
		String fileSize = getIntent().getStringExtra("fileSize");
		mTextViewMsg.setText("安装包大小" + fileSize);
		mTextViewProgress.setText("0%");
		
		// mHandler is a field initializer, so it already exists when onCreate passes it to the
		// task.
		new ActDownloadTask(this, 1, fileName, mHandler).execute(url);
        //启动下载节点统计
        ActionStatistics.parseNodeStatistics(this, null, 2, "down_" + fileName);
        
	}

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ActDownloadTask.MSG_PROGRESS:
					int progress = msg.arg1;
					mTextViewProgress.setText(progress + "%");
					mSeekBar.setProgress(progress);
					break;
				case ActDownloadTask.MSG_COMPLETE:
					mTextViewProgress.setText("100%");
					mSeekBar.setProgress(100);
					break;
			}
		};
	};
	
}
