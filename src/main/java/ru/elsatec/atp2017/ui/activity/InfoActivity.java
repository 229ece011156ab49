/*
 * Shows a bundled HTML page in a WebView, chosen by the layout resource passed in the starting
 * intent. For the about and help layouts, an inner WebViewClient does two things after the page
 * loads: it pushes the app name, period year, version and device id into the page through
 * JavaScript calls, and it sends http: and mailto: links to outside apps. Other layouts load
 * empty.html with no such client. actionStart is the entry point that puts the layout id into the
 * intent.
 */
package ru.elsatec.atp2017.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import main.utils.DrawableUtils;

import velsatro.app.AppGlobals;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;

@EActivity
public class InfoActivity extends Activity {

	@ViewById(R.id.info_web_view)
	protected WebView mWebView;
	@ViewById(R.id.icon_layout)
	protected FrameLayout mIconLayout;

	private class InfoWebViewClient extends WebViewClient {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			String appName = String.format(getResources().getString(R.string.application_name_ver), ContentManager.PERIOD_YEAR);
			String periodYear = String.valueOf(ContentManager.PERIOD_YEAR);
			String appVersion = MeApplication.getAppVersion(InfoActivity.this);
			int appVersionCode = MeApplication.getVersionCode(InfoActivity.this);
			String imei = AppGlobals.getDeviceId(MeApplication.context());

			if (appVersion != null) {
				String jsAppName0 = "javascript:setAppName(\"" + appName + "\");";
				view.loadUrl(jsAppName0);
				String jsPeriodYear0 = "javascript:setPeriodYear(\"" + periodYear + "\");";
				view.loadUrl(jsPeriodYear0);
				// For example, version "1.2" with code 5 produces the call setVersion("1.2 (5)").
				String jsVer = String.format("javascript:setVersion(\"%s (%d)\");", appVersion, appVersionCode);
				view.loadUrl(jsVer);
				String jsImei = "javascript:setIMEI(\"" + imei + "\");";
				view.loadUrl(jsImei);
			}

			// Alpha 1 of 255 makes the page's base color almost fully transparent, so the view's
			// own background shows through.
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only URLs beginning with exactly "http:" or "mailto:" go to an ACTION_VIEW intent,
			// and returning true stops the WebView from loading them itself. Anything else,
			// including "https:" and file URLs, loads inside the view.
			boolean isUrl = (url.startsWith("http:") || url.startsWith("mailto:"));
			if (isUrl) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
			return isUrl;
		}
	}

	public static void actionStart(Context context, int layoutResId) {
		// The intent targets the generated InfoActivity_ class, whose setContentView injects
		// mWebView and mIconLayout. onCreate uses mWebView right after setContentView.
		Intent intent = new Intent(context, InfoActivity_.class);
		intent.putExtra(MeApplication.EXTRA_LAYOUT_RES_ID, layoutResId);
		context.startActivity(intent);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the extra is missing, the about layout is used.
		int layoutResId = getIntent().getIntExtra(MeApplication.EXTRA_LAYOUT_RES_ID, R.layout.activity_about);
		setContentView(layoutResId);

		StringBuilder url = new StringBuilder("file:///android_asset/html");
		switch (layoutResId) {
		case R.layout.activity_about:
			url.append("/about.html");
			mWebView.setWebViewClient(new InfoWebViewClient());
			break;
		case R.layout.activity_help:
			url.append(ContentManager.isPro()? "/help_pro.html" : "/help_lite.html");
			mWebView.setWebViewClient(new InfoWebViewClient());
			break;
		// An unknown layout gets empty.html and no InfoWebViewClient, so neither the JavaScript
		// filling nor the link routing applies.
		default:
			url.append("/empty.html");
			break;
		}

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("about:blank");
		mWebView.loadUrl(url.toString());
		mWebView.setBackgroundResource(R.drawable.bg_paper);
		mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
	}

	@AfterViews
	protected void init() {
		mIconLayout.setForeground(DrawableUtils.tintDrawableWithWhite(mIconLayout.getForeground()));
	}
}
