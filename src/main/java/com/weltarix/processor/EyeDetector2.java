/*
 * Runs the same native eye-parsing pipeline as the big detector, but with the small normalize and
 * output sizes and its own model file. Init opens the handle and allocates the mask and bitmap;
 * EyeDetect needs them. EyeDetect keeps the face width, derives the height from the normalized
 * ratio and moves the face bottom to match. It then runs Execute, extracts up to two eye boxes
 * left to right, filters them and rescales them into frame coordinates. getBitmap renders the
 * mask, and Finalize releases the handle.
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

class EyeDetector2 {
	
	private static final String TAG = EyeDetector2.class.toString();
	
    public static final int		DETECT_ALIVE_EYE				 = 1;    // 眼睛检测
    
    private static EyeDetector2 sInstance;
    
    private boolean mIsInitSuccess = false;
    /**
     * 0 before the first Init, the native handle after a successful one, and -1 after Finalize.
     */
    private long mHandle = 0;
    private int mNormWidth;          //CNN推断图归一化到的宽度
    private int mNormHeight;         //CNN推断图归一化到的长度
    private float mNormRatio;        //CNN推断图归一化的宽高比例
    private int mOutputWidth;        //CNN推断图的宽度
    private int mOutputHeight;       //CNN推断图的长度
    /**
     * Row-major mask of mOutputWidth * mOutputHeight entries, sized by Init and cleared on every
     * EyeDetect call.
     */
    int[] mResult;           //CNN推断时的结果保存图
    private Bitmap mBitmap;
    private long[] mHandleOutput = new long[1];
    
    /**
     * With the defaults of 0, every box with non-negative size is kept until the setters raise
     * these thresholds.
     */
    private int filterW = 0;
    private int filterH = 0;
    
    private ImageBuffer mImageBuffer=new ImageBuffer();
    
    /**
     * Lazily created shared instance, so filter settings and buffers are common to all callers.
     */
    public static EyeDetector2 getInstance(){
    	if(sInstance==null){
    		sInstance = new EyeDetector2();
    	}
    	return sInstance;
    }
    
    /**
     * The small constants define both the mask grid and mNormRatio, width over height.
     */
    private EyeDetector2(){

		mNormWidth = NativeCDNNDetector.NORMALIZE_SMALL_SIZE[0];
		mNormHeight = NativeCDNNDetector.NORMALIZE_SMALL_SIZE[1];
		mNormRatio = (float)mNormWidth / mNormHeight;
		mOutputWidth = NativeCDNNDetector.OUTPUT_SMALL_SIZE[0];
		mOutputHeight = NativeCDNNDetector.OUTPUT_SMALL_SIZE[1];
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
     * Same flow as the big detector: any existing handle is released first, and only a negative
     * native result counts as failure.
     */
    public boolean Init(Context context, String path) {

    	String sPathLicenseFile = path + "/assets/";  // 授权文件路径
		// 检测模型文件
		String sDetectModel = path + "/assets/eye_parsing_20151004_fix.model";
		sDetectModel = FileTool.TestFileExist(sDetectModel);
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

    /**
     * Releases native resources and the gray buffer only for a positive handle; afterwards the
     * handle is -1 and isInitSuccess is false until Init runs again.
     */
    public synchronized void Finalize() {
    	if(mHandle > 0)
    	{
    		NativeCDNNDetector.Finalize(mHandle);
    		mImageBuffer.clear();
    	}
	    mHandle = -1;
	    mIsInitSuccess = false;
    }
    
    /**
     * Needs a successful Init. faceRect.mRect_bottom is rewritten in place, and rePositionRect
     * relies on that adjusted bottom.
     */
    public List<Rect> EyeDetect(ImageHolder holder, ImageStruct.ImageResult.FaceRect faceRect) {
		byte[] gray8 = mImageBuffer.getGray8(holder);
		ImageHolder.convertToGray8(holder, gray8);

		int dataHeight = holder.getHeight();
		int dataWidth16 = holder.getWidth16();


		int w = faceRect.mRect_right - faceRect.mRect_left;
		int h = faceRect.mRect_bottom - faceRect.mRect_top;

		// 利用w和h重新定位到比例为eye_parsing的矩形
		h = (int) (w / mNormRatio);
		faceRect.mRect_bottom = faceRect.mRect_top + h;

		// 转换结果的数组会重用，需要清零
		for (int i = 0; i < mResult.length; i++) {
			mResult[i] = 0;
		}

		// The crop starts at the face's top-left corner with the adjusted height; any non-zero
		// result leaves the list empty.
		int ret = NativeCDNNDetector.Execute(mHandle, gray8,
				dataWidth16, dataHeight, dataWidth16, faceRect.mRect_left,
				faceRect.mRect_top, w, h, mResult);
		
		List<Rect> rects=new ArrayList<Rect>();
		if (ret == 0) {
				// 提取出左眼和右眼
				{
					// The first scan starts at column 0. A second scan runs only when the first
					// box ends before the last column and starts just right of it.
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
				}
				
				// Removing from the end keeps earlier indices valid; width() and height() measure
				// right-left and bottom-top.
				for(int i=rects.size()-1;i>=0;i--){
					Rect rect=rects.get(i);
					if(rect.width()<filterW){
						rects.remove(rect);
					}else if(rect.height()<filterH){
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
     * Example: a face 60 high over a 30-high grid gives ratioHeight 2.0, so mask top 5 maps to
     * face top + 10.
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
     * Pixels whose mask value is 1 are red and all others green; the returned bitmap is shared and
     * repainted on each call.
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
