/*
 * Shows the splash screen, fills the shared Application with this app's id, link id, name and
 * year, and shows the version, then opens MainActivity after a short delay. onCreate runs
 * showSplash and then init. If a Pro build is not yet activated, init shows an ActivationDialog
 * and waits for onActivationSuccess; otherwise it goes straight to beforeStartMainActivity. When
 * MainPrefs reports no update date, that method waits for the DatabaseCities onDoneDownload
 * callback before startMainActivity. The field mFirstRun carries the activation flag across that
 * wait.
 */
package ru.elsatec.atp2017.ui.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import main.support.IceCreamSandwich;

import velsatro.app.Application;

import mingli.sync.preferences.MainPrefs;
import mingli.ui.ActivationDialog;

import network.tasks.DatabaseCities;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.content.ContentManager;

public class SplashActivity extends Activity implements
    ActivationDialog.ActivationDialogListener, DatabaseCities.OnDoneDownloadListener {

  /**
   * Delay in milliseconds before MainActivity is started; after a successful activation it is
   * halved to 500 ms.
   */
  private final long SPLASH_DELAY = 1000;
  /**
   * Keeps the flag given to beforeStartMainActivity so that onDoneDownload, which gets no
   * argument, can pass it on.
   */
  private boolean mFirstRun;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView adds content, or Android throws.
    requestWindowFeature();
    setContentView(R.layout.activity_splash);
    showSplash();
    init();
  }

  @Override
  public void onDoneDownload() {
    startMainActivity(mFirstRun);
  }

  public void requestWindowFeature() {
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  public void init() {

    final Application app = Application.instance();
    app.setAppID(ContentManager.APP_ID);
    app.setCurrentYear(2017);
    // The string resource is a format pattern, and the year 2017 fills its placeholder.
    app.setApplicationName(String.format(getResources().getString(R.string.application_name_ver), 2017));
    app.setLinkAppId(ContentManager.LINK_APP_ID);

    final TextView appVerTextView = (TextView) findViewById(R.id.splash_app_version_text_view);
    appVerTextView.setText(String.format("v. %s (%s)",
        MeApplication.getAppVersion(this),
        MeApplication.getVersionCode(this)));

    // The activation dialog appears only for a Pro build that is not activated; every other case
    // continues with firstRun false.
    if (!ContentManager.isAppActivated() && ContentManager.isPro()) {
      final ActivationDialog dialog = new ActivationDialog(this);
      dialog.setActivationDialogListener(this);
      dialog.show();
    } else {
      beforeStartMainActivity(false);
    }
  }

  @Override
  public void onActivationSuccess() {
    Toast.makeText(this, R.string.activate_success, Toast.LENGTH_SHORT).show();
    // True here marks the first run after activation, which shortens the delay in
    // startMainActivity.
    beforeStartMainActivity(true);
  }

  private void showSplash() {
    IceCreamSandwich.hideNavigationBar(this);
    // The full-size asset image is loaded only on screens denser than DENSITY_HIGH; at lower
    // densities the ImageView keeps what the layout gives it.
    if (this.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
      try {
        final InputStream s = this.getAssets().open("images/bg_splash_screen.png");
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        options.inSampleSize = 1;
        final Bitmap bitmap = BitmapFactory.decodeStream(s, null, options);
        s.close();
        final Drawable splash = new BitmapDrawable(Resources.getSystem(), bitmap);
        final ImageView imageView = (ImageView) findViewById(R.id.splashImageView);
        imageView.setImageDrawable(splash);
      } catch (final IOException e) {
        // A failed read is only logged, and the splash screen goes on without the asset image.
        e.printStackTrace();
      }
    }
  }

  private void beforeStartMainActivity(boolean firstRun) {
    mFirstRun = firstRun;
    // An update date of 0 means no update has been recorded, so the start waits for onDoneDownload
    // instead of going ahead now.
    if (MainPrefs.getUpdateDate() == 0) {
      final DatabaseCities databaseCities = new DatabaseCities(this, true);
      databaseCities.setListener(this);
    } else {
      startMainActivity(firstRun);
    }
  }

  private void startMainActivity(final boolean firstRun) {
    // The Timer runs the task on its own background thread, so actionStart and finish are called
    // from that thread.
    final Timer timer = new Timer();
    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        MainActivity.actionStart(SplashActivity.this, firstRun);
        SplashActivity.this.finish();
        // The timer's one task is done: its thread ends.
        timer.cancel();
      }
    };
    // For example, 1000 / 2 = 500 ms when firstRun is true, and 1000 / 1 = 1000 ms otherwise.
    timer.schedule(task, SPLASH_DELAY / (firstRun ? 2 : 1));
  }
}
