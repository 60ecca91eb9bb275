/*
 * Shows crash text in a full-screen dark gray activity: a centered, scrollable text view above a
 * Close button that calls finish(). onCreate dims the window behind, builds the view tree in
 * setLayout, then fills the text from the "content" extra and attaches the close listener.
 * setLayout must run before setContent and setClickListener, because those two use the views it
 * creates. SentrySender starts this activity with the collected stack trace.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CrashDialog extends Activity {

	private String mTitle; // 다이어로그의 제목
	private String mContent; // 다이어로그의 내용
	private TextView mTitleView;
	private TextView mContentView;
	private Button mCloseButton;
	private View.OnClickListener mCloseButtonEvent = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	/**
	 * This is the listener onCreate attaches to the close button. finish() closes only this
	 * activity.
	 */
	View.OnClickListener closeButtonEvent = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	LinearLayout outer;
	LinearLayout body;
	LinearLayout buttonArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams(); // 레이아웃패러머터
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; // 뒷배경 어둡게 처리
		// dimAmount runs from 0 (no dimming) to 1 (fully opaque), so 0.8 leaves the content behind
		// faintly visible.
		lpWindow.dimAmount = 0.8f; // 뒷배경 어둡기 계수
		getWindow().setAttributes(lpWindow); // 윈도우에 대한 어트리뷰트 설정

		setLayout(this);
		setContentView(outer);

		// SentrySender's ShowCrashDialog fills this extra with the joined stack trace. If the
		// extra is absent, getStringExtra returns null and the text view shows nothing.
		setContent(getIntent().getStringExtra("content"));

		setClickListener(closeButtonEvent);
	}

	private void setTitle(String title) {
		mTitleView.setText(title);
	}

	private void setContent(String content) {
		mContentView.setText(content);
	}

	private void setClickListener(View.OnClickListener close) {
		mCloseButton.setOnClickListener(close);
	}

	/**
	 * Builds outer (vertical, centered), which holds body (the content text) and then buttonArea
	 * (the close button). It assigns the view fields that the setters and onCreate depend on.
	 */
	private void setLayout(Context context) {
		outer = new LinearLayout(context);
		outer.setOrientation(LinearLayout.VERTICAL);
		outer.setGravity(Gravity.CENTER);
		outer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0F));

		body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setBackgroundColor(Color.DKGRAY);
		body.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0F));

		// content

		mContentView = new TextView(context);
		// This starting text is shown only until onCreate calls setContent.
		mContentView
				.setText("hgkjh;oIHWEDVF;UAWEH;OIFRHNAWE;SOIDHGVN;SALKJFWEOIUAGHVSDJ;KXHCZVNB JKS;DKALFJW;EOIFHYA;DI");
		mContentView.setGravity(Gravity.CENTER);
		mContentView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0F));
		mContentView.setTextSize(20);
		// The scrolling movement method lets a trace longer than the view be scrolled inside the
		// text view.
		mContentView.setMovementMethod(new ScrollingMovementMethod());

		// buttonArea
		buttonArea = new LinearLayout(context);
		buttonArea.setOrientation(LinearLayout.VERTICAL);
		buttonArea.setBackgroundColor(Color.DKGRAY);
		buttonArea.setGravity(Gravity.CENTER);
		buttonArea.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0F));

		// mCloseButton
		mCloseButton = new Button(context);
		mCloseButton.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0F));
		mCloseButton.setText("Close");

		// The order of the addView calls sets the vertical order, so body sits above buttonArea in
		// outer.
		body.addView(mContentView);

		buttonArea.addView(mCloseButton);

		outer.addView(body);
		outer.addView(buttonArea);
	}
}
