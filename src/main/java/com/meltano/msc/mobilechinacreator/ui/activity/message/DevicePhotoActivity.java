/*
 * Shows every image in the device's external media store as a newest-first grid. A CursorLoader
 * supplies the cursor, which is swapped into a SimpleCursorAdapter, and Universal Image Loader
 * draws the thumbnails. Tapping a cell stores the image's content URI in uri. Then either a bottom
 * dialog offers crop or compress against the original image, or, when the caller turned the dialog
 * off, the system crop activity starts at once. Crops write to a file URI kept in tempUri, and
 * onActivityResult finishes with that URI or with uri. The SHOWDIALG and HEADIMAGE extras are read
 * once in onCreate and decide which path runs.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.message;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.CustomDialog;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

/**
 * Grid picker over the device's images, filled by a loader; it returns the chosen image's content
 * URI in the result Intent's data, or the crop file's URI when an image was cropped.
 */
public class DevicePhotoActivity extends BaseMSCActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	private GridView listView = null;
	
	private SimpleCursorAdapter simpleCursorAdapter = null;
	
	private DisplayImageOptions options;
	
	/**
	 * Projection for the loader and the adapter's from-columns. _ID must stay first because
	 * ImageLocationBinder recognises it by cursor column index 0, and the adapter binds only the
	 * first column since its to-array has a single view id.
	 */
	private static final String[] STORE_IMAGES = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATA
		};

	/**
	 * Created only when isShowDialog is true and null otherwise, which is why onActivityResult
	 * checks it before dismissing.
	 */
	private CustomDialog dialog;
	/**
	 * Content URI of the last tapped image, set in the item click listener and read by the dialog
	 * buttons, the crop intent and onActivityResult.
	 */
	private Uri uri = null;
	private Uri tempUri = null;
	private boolean isShowDialog = true;
	private boolean isHeadImage = false;
	
	public static final String SHOWDIALG="SHOWDIALG";
	public static final String HEADIMAGE="HEADIMAGE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosed_photo);
		StatusBarUtil.setStatuBar(this);
		// Defaults: the dialog is shown and the image is not a head image.
		isShowDialog = getIntent().getBooleanExtra(SHOWDIALG, true);
		isHeadImage = getIntent().getBooleanExtra(HEADIMAGE, false);
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.layout_setting_bottom_dialog, null);
		if (isShowDialog) {
			// Reuses the settings bottom-dialog layout. The title and two buttons are relabelled
			// (crop for a head image, otherwise compress; and original image) and the three other
			// clean buttons are hidden.
			dialog = new CustomDialog(this);
			((TextView) dialogView.findViewById(R.id.dioalg_title))
					.setText("请选择图片类型");
			((Button) dialogView.findViewById(R.id.btn_clean))
					.setText(isHeadImage ? "剪裁图片" : "压缩图片");
			((Button) dialogView.findViewById(R.id.btn_cancel))
					.setText("原始图片");
			dialogView.findViewById(R.id.btn_clean_month).setVisibility(
					View.GONE);
			dialogView.findViewById(R.id.btn_clean_image).setVisibility(
					View.GONE);
			dialogView.findViewById(R.id.btn_clean_week).setVisibility(
					View.GONE);
			dialog.setDialogView(dialogView);
			dialog.setDialogGravity(Gravity.BOTTOM);
			dialog.setDialogLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Both remaining buttons share dialogListener, which tells them apart by view id.
			dialogView.findViewById(R.id.btn_clean).setOnClickListener(
					dialogListener);
			dialogView.findViewById(R.id.btn_cancel).setOnClickListener(
					dialogListener);
		}
		((TextView)findViewById(R.id.common_title_view)).setText("选择本地图片");
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		listView = (GridView)findViewById(R.id.gridview);
		
		simpleCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.item_choose_phote, null,
                STORE_IMAGES, new int[] {R.id.imageView}, 0);
		// Thumbnails are drawn by ImageLocationBinder instead of the adapter's default binding.
		simpleCursorAdapter.setViewBinder(new ImageLocationBinder());
		listView.setAdapter(simpleCursorAdapter);
		// Loader id 0 with no args. The adapter was built with a null cursor, so the grid stays
		// empty until onLoadFinished swaps in the result.
		getSupportLoaderManager().initLoader(0, null, this);
		listView.setOnItemClickListener(new ShowItemImageOnClickListener());
		// Read by ImageLocationBinder at bind time for every grid cell.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(com.meltano.msc.mobilechinacreator.R.drawable.empty_photo) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(com.meltano.msc.mobilechinacreator.R.drawable.empty_photo) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(com.meltano.msc.mobilechinacreator.R.drawable.empty_photo_load_err)
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.EXACTLY)// 设置图片以如何的编码方式显示
				.build();
	}
	
	/**
	 * requestCode is not checked. Any RESULT_OK returns tempUri for a head image or a crop made
	 * without the dialog, otherwise the picked uri. Anything else cancels.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			// Crops start only from a tap with the dialog off and from the head-image dialog
			// button, and both write to tempUri. This condition picks that file for exactly those
			// two cases and the picked uri otherwise.
			intent.setData((isHeadImage || !isShowDialog) ? tempUri : uri);
			// The dialog is null when the dialog option is off.
			if (dialog != null) {
				dialog.dismiss();
			}
			finish();
		} else {
			setResult(RESULT_CANCELED, new Intent());
			if (dialog != null) {
				dialog.dismiss();
			}
			finish();
		}
	}
	
	private class ShowItemImageOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rebuilds the content URI from the row id the adapter reports. For example, id 42
			// gives EXTERNAL_CONTENT_URI with /42 appended.
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					.buildUpon().appendPath(Long.toString(id)).build();
			if(isShowDialog){
				dialog.show();
			}else{
				// The random double is concatenated as text, so 0.5 gives 1.0737418235E9 and a
				// name like crop_temp_<user id>1.0737418235E9.jpg. The user id plus the random
				// part make name clashes unlikely.
				String tempFileName = "crop_temp_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + ".jpg";
				tempUri = Uri.parse("file://" +MSCApplication.DISK_PATH_MESSAGE +tempFileName);
				// 裁剪照片
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				// A fixed 120x120 output is requested only for head images; otherwise the crop
				// size is left to the crop activity.
				if (isHeadImage) {
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);
				}
				intent.putExtra("scale", true);
				// 保存到文件
				intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
				// With return-data false and EXTRA_OUTPUT set, the crop is asked to be written to
				// tempUri rather than returned as a bitmap in the result.
				intent.putExtra("return-data", false);
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("noFaceDetection", true); // no face detection
				// Request code 3001 is not checked on return; any RESULT_OK finishes with tempUri.
				startActivityForResult(intent, 3001);
			}
		}
	}
	
	
	private class ImageLocationBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(android.view.View view, android.database.Cursor cursor, int columnIndex) {
			// Index 0 is the _ID column given the STORE_IMAGES order. Returning false for any
			// other column leaves it to the adapter's default binding.
			if(columnIndex == 0){
				String id = cursor.getString(columnIndex);
				Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build();
				ImageLoader.getInstance().displayImage(imageUri.toString(), (ImageView) view, options);
				return true;
			}
			return false;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries every external image with no selection, newest DATE_TAKEN first, which becomes
		// the grid order.
		return new CursorLoader(
				this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				STORE_IMAGES,
				null,	// WHERE...
				null,
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor, unlike changeCursor, does not close the old cursor; closing it is left to
		// the loader.
		simpleCursorAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		simpleCursorAdapter.swapCursor(data);
	}
	
	private OnClickAvoidForceListener dialogListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View view) {
			// btn_clean means crop for head images and compress otherwise; any other id is the
			// original-image button.
			if (view.getId() == R.id.btn_clean) {
				if (isHeadImage) {
					String tempFileName = "crop_temp_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + ".jpg";
					// Creates the target directory with a single mkdir before the crop activity
					// writes there; missing parent directories are not created.
					File tempFile = new File(MSCApplication.DISK_PATH_MESSAGE);
					if (!tempFile.exists()) {
						tempFile.mkdir();
					}
					tempUri = Uri.parse("file://" +MSCApplication.DISK_PATH_MESSAGE +tempFileName);
					// 裁剪照片
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(uri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("outputX", 120);
					intent.putExtra("outputY", 120);
					intent.putExtra("scale", true);
					// 保存到文件
					intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true); // no face detection
					startActivityForResult(intent, 3001);
				} else {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					// Compress choice: returns the original uri plus needResize=yes, leaving the
					// resizing to the caller.
					intent.putExtra("needResize", "yes");
					intent.setData(uri);
					dialog.dismiss();
					finish();
				}
			} else {
				// Original-image choice: the same result without the needResize extra.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				intent.setData(uri);
				dialog.dismiss();
				finish();
			}
		}
		
	};
	
}
