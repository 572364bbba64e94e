/*
 * Shows the three-page main screen only after two checks on Android M and later. onCreate first
 * requires external-storage read access, then the draw-over-other-apps setting, and returns early
 * without building any UI while either is missing. Both checks end in onActivityResult or
 * onRequestPermissionsResult, which either exit with a toast or show the restart dialog. After the
 * checks pass, pages and tabs are wired so selecting a page reloads its fragment, and onPause and
 * onResume report to PlayerService.
 */
package com.evveto.smoothplayer;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evveto.smoothplayer.adapter.TabPagerAdapter;
import com.evveto.smoothplayer.fragment.ListsFragment;
import com.evveto.smoothplayer.fragment.NowPlayingFragment;
import com.evveto.smoothplayer.fragment.PageFragment;
import com.evveto.smoothplayer.fragment.PlaylistsFragment;
import com.evveto.smoothplayer.e.PlaylistDatabase;

public class MainActivity extends AppCompatActivity
		implements PageFragment.OnPageSelectedListener {

	private TabLayout tabLayout;
	private ViewPager viewPager;

	/**
	 * Inflating with a null parent drops any root layout params from the XML.
	 */
	private View createTabView(int icon, String title) {
		View tab = getLayoutInflater().inflate(R.layout.layout_tab_item, null);
		ImageView imageView = tab.findViewById(R.id.imgIcon);
		imageView.setImageResource(icon);

		TextView captionView = tab.findViewById(R.id.txtCaption);
		captionView.setText(title);
		captionView.setTextColor(Color.WHITE);

		return tab;
	}

	/**
	 * A limit of 2 keeps both neighbours of any page alive, so all three fragments stay created.
	 * The index lookups in onActivityResult and onPageSelected depend on getFragments() listing
	 * them in this add order.
	 */
	private void setupViewPager(ViewPager viewPager) {
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setOffscreenPageLimit(2);
		adapter.addFragment(new PlaylistsFragment(), "");
		adapter.addFragment(new ListsFragment(), "");
		adapter.addFragment(new NowPlayingFragment(), "");
		viewPager.setAdapter(adapter);
	}

	/**
	 * The positive button only finishes this activity; nothing here relaunches it.
	 */
	private void showRestartDialog() {
		android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);

		alertDialog.setTitle("Restart");
		alertDialog.setMessage("Please restart MicroPlayer.");
		alertDialog.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});

		alertDialog.show();
	}

	/**
	 * Must run after setupViewPager, because the tabs come from the adapter and getTabAt returns
	 * null until it is set.
	 */
	private void setupTabs() {
		tabLayout.getTabAt(0).setCustomView(this.createTabView(R.mipmap.ic_audiotrack_white_48dp, "TRACKS"));
		tabLayout.getTabAt(1).setCustomView(this.createTabView(R.mipmap.ic_playlist_play_white_48dp, "LISTS"));
		tabLayout.getTabAt(2).setCustomView(this.createTabView(R.mipmap.ic_play_arrow_white_48dp, "NOW PLAYING"));
	}

	/**
	 * Each denial path ends here, and finish() runs after the toast is queued.
	 */
	private void exitOnPermissionDenied() {
		Toast.makeText(this, R.string.toast_permissions_not_granted, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * onActivityResult answers request code 1001 by refreshing the first page.
	 */
	public void filter_onClick(View view) {
		startActivityForResult(new Intent(this, TrackFilterActivity.class), 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 returns from the overlay settings screen. The result code is ignored and the
		// setting is read again directly. Below M, the restart dialog shows without a check.
		if (requestCode == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				if (!Settings.canDrawOverlays(this)) {
					// permission not granted...
					exitOnPermissionDenied();
					return;
				}

			showRestartDialog();
		} else if (requestCode == 1001) {
			PlaylistsFragment frg = (PlaylistsFragment) this.getSupportFragmentManager().getFragments().get(0);
			frg.refresh();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar(findViewById(R.id.toolbar));

		// If a rationale should be shown, a non-cancelable dialog explains it: Continue requests
		// access with code 2 and Cancel exits. Otherwise the request goes out directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// permission not granted...
				if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
					DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
								android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
										new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
										2);
							else if (which == DialogInterface.BUTTON_NEGATIVE)
								exitOnPermissionDenied();

							dialog.dismiss();
						}
					};
					new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.permissions_title)
							.setMessage(R.string.read_ext_permissions_message)
							.setPositiveButton(R.string.btn_continue, onClick)
							.setNegativeButton(R.string.btn_cancel, onClick)
							.setCancelable(false)
							.show();
				} else {
					android.support.v4.app.ActivityCompat.requestPermissions(this,
							new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
							2);
				}

				// The pager and tabs stay unbuilt. The result path either exits or shows the
				// restart dialog, and both finish this instance.
				return;
			}

		// Reached only with read access granted. Overlay permission cannot be requested by dialog
		// at runtime, so Continue opens this package's system settings page with request code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (!Settings.canDrawOverlays(this)) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, 1);
						} else if (which == DialogInterface.BUTTON_NEGATIVE)
							exitOnPermissionDenied();
					}
				};
				new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(this.getString(R.string.permissions_title))
						.setMessage(this.getString(R.string.draw_over_permissions_message))
						.setPositiveButton(this.getString(R.string.btn_continue), onClick)
						.setNegativeButton(this.getString(R.string.btn_cancel), onClick)
						.setCancelable(false)
						.show();

				return;
			}

		viewPager = findViewById(R.id.viewpager_main);
		tabLayout = findViewById(R.id.tabs_main);
		tabLayout.setTabTextColors(Color.WHITE, Color.WHITE);
		tabLayout.setupWithViewPager(viewPager);
		// Tab taps move the pager; swipes are handled by the page listener below.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageSelected(int position) {
				// Page 0 needs nothing. Page 1 reloads the lists fragment and page 2 refreshes the
				// now-playing fragment, each found by its position in getFragments().
				switch (position) {
					case 0:
						break;
					case 1:
						((ListsFragment) MainActivity.this.getSupportFragmentManager().getFragments().get(1)).reload();
						break;
					case 2:
						NowPlayingFragment frgNowPlaying = (NowPlayingFragment) MainActivity.this.getSupportFragmentManager().getFragments().get(2);
						frgNowPlaying.refresh();
						break;
				}
			}
		});

		setupViewPager(viewPager);
		setupTabs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen tells PlayerService to show its widget and allows removal. onResume
		// turns removal off again but leaves the widget flag set.
		PlayerService.setWidgetVisible(this, true);
		PlayerService.setRemovable(this, true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Scans for the READ_EXTERNAL_STORAGE entry instead of assuming index 0. An interrupted
		// request delivers empty arrays, so nothing matches and the activity exits. For example,
		// permissions {READ_EXTERNAL_STORAGE} with results {PERMISSION_GRANTED} leads to the
		// restart dialog.
		if (requestCode == 2) {
			boolean readExtPermGranted = false;
			for (int i = 0; i < permissions.length; i++) {
				if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						readExtPermGranted = true;
						break;
					}
				}
			}
			if (readExtPermGranted)
				showRestartDialog();
			else
				exitOnPermissionDenied();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlayerService.setRemovable(this, false);
	}

	public void play_onClick(View view) {
	}

	/**
	 * Greys all four mode buttons, then darkens the tapped one. The stored option is the tapped
	 * view's id written as a decimal string.
	 */
	public void playMode_onClick(View view) {
		((ImageView) findViewById(R.id.btnRepeat)).setColorFilter(Color.parseColor("#bcbcbc"));
		((ImageView) findViewById(R.id.btnRepeatOne)).setColorFilter(Color.parseColor("#bcbcbc"));
		((ImageView) findViewById(R.id.btnShuffle)).setColorFilter(Color.parseColor("#bcbcbc"));
		((ImageView) findViewById(R.id.btnStop)).setColorFilter(Color.parseColor("#bcbcbc"));
		((ImageView) view).setColorFilter(Color.parseColor("#757575"));

		PlaylistDatabase.setOption(this, "SYS_PLAY_MODE", String.valueOf(view.getId()));
	}
}
