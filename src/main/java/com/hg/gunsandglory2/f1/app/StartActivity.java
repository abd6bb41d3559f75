package com.hg.gunsandglory2.f1.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shows a one-time unpacking of bundled zip assets, then hands off to WelcomeActivity. A private
 * preference flag stops the unpacking from running on later launches.
 */
public class StartActivity extends Activity {
	private String fileName = "ccdata", key = "state", noticeTitle = "游戏提示",
			noticeMsg = "第一次进入需要解压数据，请稍后...";
	private boolean once = false;
	/** Set when an entry could not be unpacked, so that the next start unpacks again. */
	private boolean unpackFailed = false;
	private ProgressDialog progressDialog;

	private String da = "$$Da", sd = "$$Sd", pack = "$$pack",
			assetsData = "data.cfbe", assetsObb = "obb.cfbe";

	private void startWelcome() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs on the main thread once the unpacking thread ends. The flag is set only if no entry
	 * failed, so a failed unpacking runs again on the next start.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
					.putBoolean(key, !unpackFailed).commit();
			startWelcome();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String[] fileNames = getAssets().list("");
			List<String> list = Arrays.asList(fileNames);
			// Unpacking is skipped only when neither archive is bundled. If listing the assets
			// throws, the code carries on and still tries.
			if (!list.contains(assetsData)) {
				if (!list.contains(assetsObb)) {
					startWelcome();
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		once = getSharedPreferences(fileName, Context.MODE_PRIVATE)
				.getBoolean(key, false);
		if (once) {
			startWelcome();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgress(0);
			progressDialog.setProgress(1);
			progressDialog.setTitle(noticeTitle);
			progressDialog.setMessage(noticeMsg);
			progressDialog.setCancelable(false);
			progressDialog.show();

			new Thread() {
				public void run() {
					super.run();
					ccplaydata();
					Message msg = new Message();
					mHandler.sendMessage(msg);
				}
			}.start();

		}
	}

	/**
	 * Expands the path placeholders. For example, "$$Da/$$pack/" with package "a.b" becomes
	 * "/data/data/a.b/".
	 */
	public String getPath(String path) {
		String ret = path.replace(da, "/data/data");
		ret = ret.replace(sd, Environment.getExternalStorageDirectory()
				.toString());
		ret = ret.replace(pack, getPackageName());
		return ret;
	}

	/**
	 * The data archive goes under the app's data directory and the obb archive under the external
	 * storage root.
	 */
	private void ccplaydata() {
		String pDa = da + "/" + pack + "/";
		copyfile(pDa, assetsData);
		String pSd = sd + "/";
		copyfile(pSd, assetsObb);
	}

	/**
	 * Unzips an asset into out. Out must end in "/" because entry names are appended to it
	 * directly. Files that already exist are skipped. A missing asset is only logged. An exception
	 * on an entry ends the remaining entries, removes the file being written and marks the
	 * unpacking failed.
	 */
	private void copyfile(String out, String assetName) {
		AssetManager assetManager = getAssets();

		out = getPath(out);
		String fileName = null;
		File dirf = new File(out);
		if (!dirf.exists()) {
			dirf.mkdirs();
		}

		try {
			InputStream iS = assetManager.open(assetName);
			ZipInputStream inZip = new ZipInputStream(iS);
			try {
				ZipEntry zipEn = null;
				while ((zipEn = inZip.getNextEntry()) != null) {
					fileName = zipEn.getName();
					fileName = out + fileName;
					File file = new File(fileName);
					if (!file.exists()) {
						if (zipEn.isDirectory()) {
							file.mkdirs();
							continue;
						}
						byte[] buff = new byte[2048];
						int len = 0;
						// Archives need not list directory entries, so the parent is created
						// before writing.
						File parent = new File(file.getParent());
						if (!parent.exists()) {
							parent.mkdirs();
						}

						BufferedOutputStream buffWrite = new BufferedOutputStream(
								new FileOutputStream(file), 2048);
						while ((len = inZip.read(buff, 0, 2048)) != -1) {
							buffWrite.write(buff, 0, len);
						}
						buffWrite.flush();
						buffWrite.close();
					}
				}
				inZip.close();
			} catch (Exception e) {
				unpackFailed = true;
				if (fileName != null) new File(fileName).delete();
				e.printStackTrace();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
