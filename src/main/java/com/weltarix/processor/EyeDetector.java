/*
 * Runs a native CNN eye parser over the face box of a gray frame and returns up to two eye
 * rectangles in frame coordinates. Init opens a native handle from a model file and a license
 * directory under the given path, and sizes the result mask and preview bitmap to the output grid;
 * EyeDetect needs that state. EyeDetect widens the face box to the normalized aspect ratio and
 * runs Execute into mResult. It then extracts eye blobs left to right, drops undersized ones and
 * maps the rest back through rePositionRect. getBitmap paints the last mask, and Finalize releases
 * the handle.
 */
package com.weltarix.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.weltarix.data.ImageStruct;
import com.weltarix.utils.FileTool;

import java.util.ArrayList;
import java.util.List;

class EyeDetector {
	
	private static final String TAG = EyeDetector.class.toString();
	
    public static final int		DETECT_ALIVE_EYE				 = 1;    // 眼睛检测
    
    private static EyeDetector sInstance;
    
    private boolean mIsInitSuccess = false;
    /**
     * Native handle copied from mHandleOutput by a successful Init; it is 0 before the first Init
     * and -1 after Finalize.
     */
    private long mHandle = 0;
    private int mNormWidth;          //CNN推断图归一化到的宽度
    private int mNormHeight;         //CNN推断图归一化到的长度
    private float mNormRatio;        //CNN推断图归一化的宽高比例
    private int mOutputWidth;        //CNN推断图的宽度
    private int mOutputHeight;       //CNN推断图的长度
    /**
     * Row-major mask with mOutputWidth * mOutputHeight entries, allocated by Init; Execute fills
     * it and getBitmap reads it.
     */
    int[] mResult;           //CNN推断时的结果保存图
    private Bitmap mBitmap;
    /**
     * One-element out-parameter through which the native Init returns the handle.
     */
    private long[] mHandleOutput = new long[1];
    
    /**
     * Minimum eye box width and height in mask pixels, measured before rescaling; a box below
     * either one is dropped.
     */
    private int filterW = 5;
    private int filterH = 5;
    
    private ImageBuffer mImageBuffer=new ImageBuffer();
    
    /**
     * Created on first call and reused, so all callers share the handle, mask and filter sizes.
     */
    public static EyeDetector getInstance(){
    	if(sInstance==null){
    		sInstance = new EyeDetector();
    	}
    	return sInstance;
    }
    
    /**
     * Uses the big normalize and output sizes; mNormRatio is width over height, so 96x48 would
     * give 2.0.
     */
    private EyeDetector(){

		mNormWidth = NativeCDNNDetector.NORMALIZE_BIG_SIZE[0];
		mNormHeight = NativeCDNNDetector.NORMALIZE_BIG_SIZE[1];
		mNormRatio = (float)mNormWidth / mNormHeight;
		mOutputWidth = NativeCDNNDetector.OUTPUT_BIG_SIZE[0];
		mOutputHeight = NativeCDNNDetector.OUTPUT_BIG_SIZE[1];
    }
    
    public void setFilterW(int w){
    	this.filterW=w;
    }
    
    public void setFilterH(int h){
    	this.filterH=h;
    }
    
    public void copyAssetsFiles(Context context, String path){
    	FileTool.copyAssetFiles(context, path);
    }
    
    public boolean isInitSuccess() {
    	return mIsInitSuccess;
    }
    
    /**
     * Any native code other than 0 is logged and reported as false.
     */
    public boolean LicenseServerConfig(String addr, int port) {

    	int ret = NativeCDNNDetector.LicenseServerConfig(addr, port);
		if (ret != 0) {
			Log.e(TAG, "LicenseServerConfig error code:" + ret);
			return false;
		} else {
			return true;
		}
    }

    /**
     * The model and license files are both expected in path + "/assets/". A negative native result
     * means failure; zero or positive keeps the handle and allocates mResult and mBitmap. An
     * existing handle is released first.
     */
    public boolean Init(Context context, String path) {

    	String sPathLicenseFile = path + "/assets/";  // 授权文件路径
		// 检测模型文件
		String sDetectModel = path + "/assets/eye_parsing_20150901_fix.model";
		sDetectModel = FileTool.TestFileExist(sDetectModel);
		// A null or blank path is only logged, and the native Init still receives it.
		logEmpty(sDetectModel);
		
    	// init detector
		if (mIsInitSuccess == true) {
			// release latest handle
			Finalize();
		}

		int ret = NativeCDNNDetector.Init(sDetectModel, sPathLicenseFile,
				context, mHandleOutput, mNormWidth,
				mNormHeight, mOutputWidth,
				mOutputHeight);
		
		if (ret < 0) {
			Log.e(TAG, "NativeEyeDetector.Init failed:" + ret);
			mIsInitSuccess = false;
		} else {
			mIsInitSuccess = true;
			mHandle = mHandleOutput[0];
			mResult = new int[mOutputWidth * mOutputHeight];
			mBitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
			Log.e(TAG, "Init Handle :" + mHandle);
		}
		return mIsInitSuccess;
    }
    
    private void logEmpty(String path){
    	if (path == null || path.trim().length() == 0) {
			Log.d(TAG, "isEmtpy");
		}
    }

    public synchronized void Finalize() {
    	// Releases native resources only for a positive handle. Setting -1 afterwards makes a
    	// second Finalize release nothing, and isInitSuccess is false until the next Init.
    	if(mHandle > 0)
    	{
    		NativeCDNNDetector.Finalize(mHandle);
    		mImageBuffer.clear();
    	}
	    mHandle = -1;
	    mIsInitSuccess = false;
    }
    
    /**
     * Needs a successful Init. faceRect is changed in place: left and right become the widened
     * box, which rePositionRect then maps into.
     */
    public List<Rect> EyeDetect(ImageHolder holder, ImageStruct.ImageResult.FaceRect faceRect) {
		byte[] gray8 = mImageBuffer.getGray8(holder);
		ImageHolder.convertToGray8(holder, gray8);
		
		int dataHeight = holder.getHeight();
		int dataWidth16 = holder.getWidth16();
		
		int x = faceRect.mRect_left;
		int y = faceRect.mRect_top;
		int w = faceRect.mRect_right - faceRect.mRect_left;
		int h = faceRect.mRect_bottom - faceRect.mRect_top;

		// 利用w和h重新定位到比例为eye_parsing的矩形
		int new_w = (int) (h * mNormRatio);
		// The box stays centred: h=100 and mNormRatio 0.75 give new_w=75, so w=60 moves x left by
		// 7. x is then clamped to 0..dataWidth16-new_w, and right is stored inclusive.
		x -= ((new_w - w) / 2);
		if (x < 0) {
			x = 0;
		} else if (x + new_w > dataWidth16) {
			x = dataWidth16 - new_w;
		}
		faceRect.mRect_left = x;
		faceRect.mRect_top = y;
		faceRect.mRect_right = new_w + x - 1;
		w = new_w;

		// 转换结果的数组会重用，需要清零
		for (int i = 0; i < mResult.length; i++) {
			mResult[i] = 0;
		}

		// The padded width dataWidth16 serves as both image width and row stride; any result other
		// than 0 returns an empty list.
		int ret = NativeCDNNDetector.Execute(mHandle, gray8,
				dataWidth16, dataHeight, dataWidth16, x,
				y, w, h, mResult);
		List<Rect> rects = new ArrayList<Rect>();
		if (ret == 0) {
				// 提取出左眼和右眼
				{
					long b = System.currentTimeMillis();
					// The second scan starts one column right of the first box, so a second eye is
					// only sought to its right, and only when the first was found inside the grid.
					Rect rect = BinaryImageUtil.getEye(mResult,
							mOutputWidth, mOutputHeight, 0,
							0);
					if (rect != null) {
						rects.add(rect);
						int startx = rect.right + 1;
						if (startx < mOutputWidth) {
							rect = BinaryImageUtil.getEye(mResult,
									mOutputWidth, mOutputHeight,
									startx, 0);
							if (rect != null) {
								rects.add(rect);
							}
						}
					}
					long e = System.currentTimeMillis();
					Log.e(TAG, "getEye time:" + (e - b));
				}
				
				// Walking backwards keeps the indices of unvisited boxes valid while boxes are
				// removed.
				for(int i=rects.size()-1;i>=0;i--){
					Rect rect=rects.get(i);
					if(rect.right-rect.left<filterW){
						rects.remove(rect);
					}else if(rect.bottom-rect.top<filterH){
						rects.remove(rect);
					}
				}
				for(Rect rect:rects) {
					rePositionRect(rect, faceRect);
				}
				return rects;
		}
		return rects;
	}
    
    /**
     * Scales mask coordinates by the inclusive face size over the output size, then offsets them
     * by the face corner. Example: a face 80 wide over a 40-wide grid gives 2.0, so mask left 10
     * becomes face left + 20; casts truncate.
     */
    private void rePositionRect(Rect rect, ImageStruct.ImageResult.FaceRect faceRect) {
		float faceWidth = faceRect.mRect_right
				- faceRect.mRect_left + 1;
		float ratioWidth = faceWidth / mOutputWidth;
		float faceHeight = faceRect.mRect_bottom
				- faceRect.mRect_top + 1;
		float ratioHeight = faceHeight / mOutputHeight;
		rect.left = (int) (rect.left * ratioWidth);
		rect.right = (int) (rect.right * ratioWidth);
		rect.top = (int) (rect.top * ratioHeight);
		rect.bottom = (int) (rect.bottom * ratioHeight);
		rect.left += faceRect.mRect_left;
		rect.top += faceRect.mRect_top;
		rect.right += faceRect.mRect_left;
		rect.bottom += faceRect.mRect_top;
	}
    
    /**
     * Mask value 1 paints red and anything else green; the same bitmap is reused, so each call
     * overwrites the previous result.
     */
    public Bitmap getBitmap(){
		int color0 = 0xff00ff00;
		int color1 = 0xffff0000;
		for (int i = 0; i < mOutputWidth; i++) {
			for (int j = 0; j < mOutputHeight; j++) {
				int index = j * mOutputWidth + i;
				int color = mResult[index] == 1 ? color1 : color0;
				mBitmap.setPixel(i, j, color);
			}
		}
		return mBitmap;
	}
	
}
