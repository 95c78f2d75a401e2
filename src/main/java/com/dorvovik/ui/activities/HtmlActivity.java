/*
 * Shows a page passed in as Base64. startForResult puts the title and the encoded body in the
 * Intent. onCreate sets the title, decodes the bytes as Cp1251 text and loads it into a WebView,
 * and Back finishes with RESULT_OK.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.utils.Base64;

import java.io.UnsupportedEncodingException;

// Shows a title and a Base64-encoded HTML text (Cp1251); Back returns RESULT_OK
public class HtmlActivity extends Activity {

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_HTML = "html";

	public static void startForResult(Activity from, int requestCode, String title, String base64Html) {
		Intent intent = new Intent();
		intent.setClass(from, HtmlActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_HTML, base64Html);
		from.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_html);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		String base64Html = getIntent().getStringExtra(EXTRA_HTML);

		setTitle(title);
		((TextView) findViewById(R.id.textView_Title)).setText(title);

		String html;
		try {
			html = new String(Base64.decode(base64Html), "Cp1251");
		} catch (UnsupportedEncodingException e) {
			// The bytes are read in the platform default charset only if the runtime lacks Cp1251.
			html = new String(Base64.decode(base64Html));
		}

		WebView webView = (WebView) findViewById(R.id.webView);
		// html is already a decoded Java string, so the "utf-8" argument does not re-decode the
		// original bytes.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
}
