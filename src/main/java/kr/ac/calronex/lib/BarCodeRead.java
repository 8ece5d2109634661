/*
 * Scans book barcodes from the camera preview and looks each one up on the library server.
 * CameraPreview feeds frames to previewCallback, which runs them through a ZBar ImageScanner,
 * while autoFocusCallback and autoFocusRunnable re-arm focus every second. The shared scanning
 * flag keeps that loop alive until a barcode is decoded or the camera is released in onPause. When
 * roomId is empty, each decoded value goes through searchBarcode to BarcodeSearchTask. The task
 * opens the web view with the returned ISBN, or shows a toast.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import support.CameraPreview;
import app.support.JsonFetcher;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeRead extends Activity
{	
	
	LibtechActivity helper = new LibtechActivity();
	
	ProgressDialog progressDialog;
	
	/**
	 * Filled from the "roomid" extra in onCreate.
	 */
	private String roomId = "";//비어 있을 때만 소장도서 검색

	//for barcode scanner
	private Camera camera;
	private CameraPreview cameraPreview;
	ImageScanner scanner;
	private Handler handler;
	static {
		// Runs once when the class is initialized, before onCreate builds the ImageScanner.
		System.loadLibrary("iconv");
	}
	/**
	 * Cleared both on a successful decode and in releaseCamera, so an autofocus runnable that is
	 * still posted stops re-arming focus.
	 */
	private boolean scanning = true;

	/**
	 * Forms a loop with autoFocusCallback: each focus result posts this runnable 1000 ms later,
	 * and the runnable calls autoFocus again while scanning is set.
	 */
	private Runnable autoFocusRunnable = new Runnable(){
		public void run() {
			if(scanning){
				camera.autoFocus(autoFocusCallback);
			}
		}
	};

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback(){
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Y800 is 8-bit grayscale of width×height. For a 640×480 preview, the scanner reads
			// the leading 307200 bytes, which hold the luminance plane of the NV21 preview data.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			// Returns the number of symbols found. Zero leaves the preview running so the next
			// frame is tried.
			int result = scanner.scanImage(barcode);

			if (result != 0) {
				scanning = false;
				// Detaching the callback before stopping the preview keeps later frames from being
				// scanned and from starting another search.
				BarCodeRead.this.camera.setPreviewCallback(null);
				BarCodeRead.this.camera.stopPreview();
				SymbolSet symbols = scanner.getResults();
				for(Symbol symbol : symbols){
					// Every symbol in the set starts its own search when roomId is empty. A
					// non-empty roomId stops the preview without any lookup.
					if(roomId.equals(""))
						searchBarcode(symbol.getData());//소장도서 검색
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){
		public void onAutoFocus(boolean success, Camera camera) {
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};

	private void searchBarcode(String barcodeNumber){
		// The request URL is the host joined with the barcode template from the application
		// object. "%@1" is replaced by the raw barcode, e.g. a template ending "code=%@1" with
		// barcode 9788912345678 becomes "code=9788912345678".
		String url = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST+((LibtechGlobal)getApplicationContext()).g_get_barcode_bookdata;
		//리퀘스트 할 주소에 바코드 번호를 넣는다.
		url = url.replace("%@1", barcodeNumber);
		new BarcodeSearchTask().execute(url);//task start
	}

	/**
	 * Returns null when the camera cannot be opened, since any exception is swallowed.
	 */
	public static Camera openCamera(){
		Camera c = null;
		try{
			c = Camera.open();
		}catch(Exception e){}
		return c;
	}

	/**
	 * Nulling the field makes a second call a no-op.
	 */
	private void releaseCamera(){
		if(camera != null){
			scanning = false;
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	public void ClickHandler(View view){
		helper.ClickHandler(view);//click handler
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//bundle
		Intent intent = getIntent();
		
		if(intent.getStringExtra("roomid") != null)
			this.roomId = intent.getStringExtra("roomid");
		
		//activity stacking
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
		//activity stacking
		//레이아웃 설정
		helper.initLayout(this, "도서 바코드 검색", "false");
		//레이아웃 설정
		progressDialog = new ProgressDialog(this);
		
		//세로 고정 화면 (Activity Rotate가 일어나지 않도록함)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Created on the UI thread, so the delayed autofocus runnables run there.
		handler = new Handler();
		// 카메라 객체를 생성한다.
		camera = openCamera();
		// scanner 인스턴스 생성
		scanner = new ImageScanner();
		// 0은 모든 심볼에 대해 적용됨
		// 가로 스캔 밀도
		scanner.setConfig(0, Config.X_DENSITY, 3);
		// 세로 스캔 밀도
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		// 장치에서 화면으로 preview할 수 있도록해주는 preview Class
		cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
		FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
		preview.addView(cameraPreview);
	}

	public void onPause() {
		super.onPause();
		releaseCamera();//카메라 해제
	}
	
	private class BarcodeSearchTask extends AsyncTask<String, Integer, JSONObject>{
		JSONObject result = null;

		@Override
		protected JSONObject doInBackground(String... params) {
			try{
				//JsonFetcher에서 Json을 받아옴
				result = JsonFetcher.fetchJson(params[0]);
			}catch(Exception e){Log.d("Background Task",e.toString());}
			// Stays null when the fetch throws, which sends onPostExecute to the host-URL error
			// toast.
			return result;
		}

		protected void onPostExecute(JSONObject json) {
			try {	
				if(json!=null){//get json contents
					//검색에러 메시지
					String l_errormessage = json.get("l_errormessage").toString();
					if(!l_errormessage.equals(""))
					{
						Toast toast = Toast.makeText(BarCodeRead.this, l_errormessage, Toast.LENGTH_SHORT); 
						toast.show(); 
					}
					else
					{
						//ISBN번호 확인
						String l_isbn = json.get("l_isbn").toString();
						if(!l_isbn.equals(""))
						{
							// Finishing first means the web view does not return to a stopped
							// scanner.
							finish();
							Intent intent = new Intent(BarCodeRead.this, librarywebview.class);
							intent.putExtra("searchpoint", "네이버상세정보");
							intent.putExtra("ISBN", l_isbn);
							startActivity(intent);
						}
						else
						{
							Toast toast = Toast.makeText(BarCodeRead.this, "도서의 상세내용을 검색 할 수가 없습니다.", Toast.LENGTH_SHORT); 
							toast.show(); 
						}
					}
				}
				else{
					Toast toast = Toast.makeText(BarCodeRead.this, "소속기관 URL에 문제가 발생되었습니다.", Toast.LENGTH_SHORT); 
					toast.show(); 
				}
			}
			catch (JSONException e) {
				Toast toast = Toast.makeText(BarCodeRead.this, "네트워크 연결상태를 확인해보시기 바랍니다.", Toast.LENGTH_SHORT); 
				toast.show(); 
			}
			// Reached on every path because the only exception caught is JSONException.
			progressDialog.dismiss(); 
		}
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("스캔 바코드 검색중입니다.");
			progressDialog.show();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					// After cancel(true), AsyncTask skips onPostExecute, so the dismiss here is
					// what closes the dialog.
					BarcodeSearchTask.this.cancel(true);
					dialog.dismiss();
				}
			});
		}
	}
}
