/*
 * Shows the pages of one chapter archive in a swiping pager with pinch and double-tap zoom, saves
 * reading progress to the database, and opens the next chapter when the reader swipes past an end.
 * onCreate reads the file name from the intent and sets up the image loader, which reports the
 * page count. It then restores the saved page and side from MangaDatabase and positions the pager.
 * Pages are mirrored around a centre position that holds page 0, so page k sits k positions to
 * either side of it, and an empty page is added at each end when a next chapter exists. The
 * adapter builds a MangaView for each position and loads images near the current one;
 * onPageSelected saves progress and starts TaskImageLoader to swap images off the UI thread. Each
 * MangaView gets an ImageMover, whose PinchZoom and DoubleTapper share one scale and pan and turn
 * paging off while zoomed.
 */
package com.dorvatix.edrem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.dorvatix.edrem.interfaces.BaseImageLoaderInterface;
import com.dorvatix.edrem.interfaces.ImageLoaderStorage;
import com.dorvatix.edrem.util.GlobalFunctions;
import com.dorvatix.edrem.util.MangaDatabase;

import java.io.IOException;

/**
 * The outer fields are shared by every inner class, so pageCurrent, pageNumber, imageLoader and
 * viewPager are read and written by the adapter, the listeners and the background task alike.
 */
public class MangaSliderActivity extends Activity {
	private MangaViewPager viewPager;
	private MangaAdapter adapter;
	private BaseImageLoaderInterface imageLoader;
	/**
	 * pageNumber is the count returned by imageLoader.setup. pageCurrent holds the saved distance
	 * from the centre while onCreate runs, and the pager position once onPageSelected has run.
	 */
	private int pageNumber,pageCurrent;
	/**
	 * In low mode neighbouring pages are not preloaded, and the previous page is unloaded after
	 * each swipe.
	 */
	private boolean lowMode=false;
	private TextView pageIndicatorNub;
	private Animation anim;
	/**
	 * nubView holds the page indicator; anim shows it when it starts and hides it when it ends.
	 */
	private View nubView;
	/**
	 * fileId stays 0 when the database has no row for this file.
	 */
	private int fileId;
	private boolean isFinished;
	protected int screenHeight;
	protected int screenWidth;
	
	/**
	 * Set only when a saved lock was applied in onCreate; onDestroy then leaves the requested
	 * orientation as it is.
	 */
	private boolean changeOrientation=false;
	
	/**
	 * Stays null unless a next chapter exists and the pro app is not installed.
	 */
	protected ChapterAd chapterAd;
	
	@Override
	public void onCreate(Bundle saveState) {
		super.onCreate(saveState);
		setContentView(R.layout.manga);
		
		final ImageView lock=(ImageView)findViewById(R.id.screenlock);
		lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap on the lock also flashes the page indicator.
				nubView.startAnimation(anim);
				SharedPreferences prefs=getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor=prefs.edit();
				// "screenlock" in this activity's own preferences holds -1 when unlocked, or the
				// orientation constant returned by setRotationLock. Those constants are >= 0
				// (landscape is 0), so the test is >= 0 rather than > 0.
				if(prefs.getInt("screenlock", -1)>=0) {
					editor.putInt("screenlock", -1);
					editor.commit();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					((ImageView)v).setImageResource(R.drawable.ic_menu_screenunlock);
				} else {
					editor.putInt("screenlock", MangaSliderActivity.this.setRotationLock());
					editor.commit();
					((ImageView)v).setImageResource(R.drawable.ic_menu_screenlock);
				}
			}
		});
		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		lock.setImageResource(R.drawable.ic_menu_screenunlock);
		// Reapply a lock saved by an earlier session and show the locked icon.
		if(prefs.getInt("screenlock", -1)>=0) {
			changeOrientation=true;
			setRequestedOrientation(prefs.getInt("screenlock", -1));
			lock.setImageResource(R.drawable.ic_menu_screenlock);
		}
		// lowMode is read from the shared "settings" file, not from the activity preferences that
		// hold the lock.
		prefs=getSharedPreferences("settings",MODE_PRIVATE);
		lowMode=prefs.getBoolean("lowMode", false);
		
		pageIndicatorNub=(TextView)findViewById(R.id.nub);
		nubView=findViewById(R.id.nubView);
		
		// The screen size is handed to the loader's setup.
		DisplayMetrics dm=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight=dm.heightPixels;
		screenWidth=dm.widthPixels;
		
		anim=AnimationUtils.loadAnimation(MangaSliderActivity.this, R.anim.fade_out_delay);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				nubView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				nubView.setVisibility(View.VISIBLE);
			}
		});
		
		// The launching intent must carry "ZIPFILE"; without any extras, getExtras returns null
		// and the next line throws.
		Bundle extras=getIntent().getExtras();
		String fileName=extras.getString("ZIPFILE");
		GlobalFunctions.Message(getClass().getName(), fileName);
		imageLoader=new ImageLoaderStorage();
		// setup returns the number of pages in the archive.
		pageNumber=imageLoader.setup(fileName,screenWidth,screenHeight);
		adapter=new MangaAdapter(this);
		viewPager=(MangaViewPager)findViewById(R.id.awesomepager);
		viewPager.setOnPageChangeListener(new ViewPagerChangeListener());
		pageCurrent=0;
		
		// get file id
		String[] part=fileName.split("/");
		// The path needs at least two '/'-separated parts; ".../series/ch01.zip" gives folder
		// "series" and name "ch01.zip".
		String folder=part[part.length-2];
		String name=part[part.length-1];
		MangaDatabase db=new MangaDatabase(this);
		Cursor c=db.getFile(folder, name);
		boolean rtl=false;
		isFinished=false;
		// FILE_PAGE is the saved distance from the centre position, and FILE_RTL says whether that
		// page lay left of the centre.
		if(c.moveToFirst()) {
			// Column 0 is the id.
			isFinished=c.getInt(MangaDatabase.FILE_FINISHED)>0;
			pageCurrent=c.getInt(MangaDatabase.FILE_PAGE);
			rtl=c.getInt(MangaDatabase.FILE_RTL)>0;
			fileId=c.getInt(0);
			GlobalFunctions.Message(getClass().getName(), "fileid: "+pageCurrent);
		}
		c.close();
		db.close();
		
		// The centre is position pageNumber when a leading empty page exists, and pageNumber-1
		// otherwise.
		int offset=0;
		if(!imageLoader.nextChapterExists()) {
			offset=1;
		}
		nubView.startAnimation(anim);
		pageIndicatorNub.setText((Math.abs(pageCurrent-pageNumber)+1)+" / "+pageNumber);
		viewPager.setAdapter(adapter);
		// With 5 pages, a next chapter and saved page 2, the pager opens at 3 if rtl and at 7 if
		// not. Without a next chapter the centre is 4, giving 2 or 6.
		if(rtl) {
			viewPager.setCurrentItem(pageNumber-offset-pageCurrent);
		} else {
			viewPager.setCurrentItem(pageNumber-offset+pageCurrent);
		}
		
		// The interstitial is only set up when a next chapter exists; onReceiveAd marks it ready
		// for onPageScrollStateChanged to show.
		if(imageLoader.nextChapterExists() && !GlobalFunctions.isProInstalled(MangaSliderActivity.this)) {
			chapterAd=new ChapterAd();
			chapterAd.interstitial=new InterstitialAd(MangaSliderActivity.this,"ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest();
			chapterAd.interstitial.loadAd(adRequest);
			chapterAd.interstitial.setAdListener(new AdListener() {
				@Override
				public void onDismissScreen(Ad ad) {
					// Closing the ad opens the next chapter's archive in a new instance of this
					// activity.
					finish();
					Intent intent=new Intent(MangaSliderActivity.this,MangaSliderActivity.class);
					intent.putExtra("ZIPFILE", imageLoader.getNextChapter());
					startActivity(intent);
					viewPager=null;
					finish();
				}

				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {}

				@Override
				public void onLeaveApplication(Ad ad) {}

				@Override
				public void onPresentScreen(Ad ad) {}

				@Override
				public void onReceiveAd(Ad ad) {
					chapterAd.isLoaded=true;
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		// Reset the requested orientation to sensor unless this instance started with a saved
		// lock.
		if(!changeOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		imageLoader.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences prefs=getSharedPreferences("settings",MODE_PRIVATE);
		// Tracking runs only when "trackAnalytics" exists and is true; a missing key means no
		// tracking even though the default is true.
		if(prefs.contains("trackAnalytics") && prefs.getBoolean("trackAnalytics",true)) {
			EasyTracker.getInstance().activityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences prefs=getSharedPreferences("settings",MODE_PRIVATE);
		if(prefs.contains("trackAnalytics") && prefs.getBoolean("trackAnalytics",true)) {
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// Hide the navigation bar in sticky immersive mode each time the window regains focus,
			// on KitKat and later only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
	}
	
	/**
	 * Maps the current configuration and display rotation to a fixed orientation, requests it and
	 * returns it so the click handler can store it. For example, landscape with ROTATION_270 gives
	 * reverse landscape, and portrait with ROTATION_180 gives reverse portrait. Any other
	 * configuration leaves 0, the landscape constant.
	 */
	@SuppressLint("InlinedApi")
	private int setRotationLock() {
		Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int rotation=display.getRotation();
		int tempOrientation=getResources().getConfiguration().orientation;
		int orientation=0;
		switch(tempOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if(rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_90) {
				orientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				orientation=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if(rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_270) {
				orientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orientation=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			break;
		}
		MangaSliderActivity.this.setRequestedOrientation(orientation);
		return orientation;
	}
	
	/**
	 * Holds the interstitial and whether it has finished loading; isLoaded is set by onReceiveAd.
	 */
	private class ChapterAd {
		public boolean isLoaded=false;
		public InterstitialAd interstitial;
	}
	
	/**
	 * Per-page touch handling: PinchZoom and DoubleTapper share scale here and the pan in dtl, and
	 * boundCheck keeps the pan inside the zoomed image.
	 */
	private class ImageMover {
		ScaleGestureDetector pz;
		float scale=1.0f;
		DoubleTapper dtl;
		GestureDetector dt;
		
		public ImageMover(MangaView v) {
			pz=new ScaleGestureDetector(MangaSliderActivity.this,new PinchZoom(v,this));
			dtl=new DoubleTapper(v,this);
			dt=new GestureDetector(MangaSliderActivity.this,dtl);
		}
		
		public void boundCheck() {
			dtl.boundCheck();
		}
		
		public boolean onTouchEvent(MotionEvent e) {
			// Every event goes to the scale detector first; the gesture detector's result decides
			// whether the touch is consumed.
			pz.onTouchEvent(e);
			return dt.onTouchEvent(e);
		}
	}
	
	private class PinchZoom extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		ImageMover parent;
		float start;
		float startScale;
		float prevScale;
		float startY;
		MangaView view;
		
		public PinchZoom(MangaView v,ImageMover imgMover) {
			view=v;
			parent=imgMover;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale grows by 1 per 200 pixels of span change: start span 300, span 500 and
			// startScale 1 give 2. It is then clamped to between 1 and 3.
			parent.scale=startScale+(detector.getCurrentSpan()-start)/200;
			if(parent.scale<1) {
				parent.scale=1;
			}
			if(parent.scale>3) {
				parent.scale=3;
			}
			// Pan is recomputed only while zooming in, so it moves toward the focus. For example,
			// prev 1, scale 1.5, focusX 300 and view width 1000 give viewx -900+1500=600, which
			// boundCheck clamps to 250 for an image 1000 wide. Zooming out leaves the pan for
			// boundCheck to pull in.
			if(parent.scale>prevScale) {
				parent.dtl.viewx=(-(detector.getFocusX())*2)*(parent.scale/prevScale);
				parent.dtl.viewx+=view.getWidth()*(parent.scale/prevScale);
				parent.dtl.viewy=(-(detector.getFocusY())+startY)*(parent.scale);
				parent.dtl.viewy+=view.getHeight()/2.0f;
			}
			// Swiping between pages only works at exactly scale 1.
			if(parent.scale==1) {
				viewPager.setPagingEnabled(true);
			} else {
				viewPager.setPagingEnabled(false);
			}
			view.setScale(parent.scale);
			prevScale=parent.scale;
			parent.boundCheck();
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			start=detector.getCurrentSpan();
			startScale=parent.scale;
			prevScale=parent.scale;
			startY=parent.dtl.viewy;
			viewPager.setPagingEnabled(false);
			return true;
		}
	}
	
	/**
	 * viewx and viewy are the pan offsets, pushed to MangaView through its overridden
	 * setTranslationX and setTranslationY.
	 */
	private class DoubleTapper extends GestureDetector.SimpleOnGestureListener {
		ImageMover parent;
		float viewx,viewy;
		MangaView view;
		
		public DoubleTapper(MangaView v,ImageMover imgMover) {
			view=v;
			parent=imgMover;
		}
		
		@SuppressLint("NewApi")
		public void boundCheck() {
			// Clamps the pan to the zoomed image. With view width 1000 and scale 2 the image is
			// 2000 wide, so viewx stays within -500..500. A page 3000 tall in a 1600 view gives
			// viewy within -1400..0.
			float width=view.getImageWidth()*view.scale;
			float height=view.getTrueHeight()*view.scale;
			if(viewx<-(width-view.getWidth())/2) {
				viewx=-(width-view.getWidth())/2;
			}
			if(viewy<-(height-view.getHeight())) {
				viewy=-(height-view.getHeight());
			}
			if(viewx>(width-view.getWidth())/2) {
				viewx=(width-view.getWidth())/2;
			}
			// This check runs last, so when the zoomed page is shorter than the view, the earlier
			// check that raised viewy above 0 is undone and viewy ends at 0.
			if(viewy>0) {
				viewy=0;
			}
			view.setTranslationX(viewx);
			view.setTranslationY(viewy);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			boolean ret=false;
			// The double tap acts on the second finger lift, not in onDoubleTap.
			if(e.getAction()==MotionEvent.ACTION_UP) {
				ret=true;
				// reset position and scale when zoomed, scale 3x centered on finger when reset
				if(parent.scale!=1f) {
					parent.scale=1f;
					view.setScale(1.0f);
					viewx=0;
					viewy=0;
					boundCheck();
					viewPager.setPagingEnabled(true);
				} else {
					// Zooms to 3x around the tap: image width 1000 and tap x 200 give viewx
					// (500-200)*3=900. That lies inside the ±1000 bound for a 3000-wide image, so
					// it stays.
					viewx=(view.getImageWidth()/2-e.getX())*3f;
					viewy=(-(e.getY())+viewy)*3f;
					viewy+=view.getHeight()/2.0f;
					view.setScale(3.0f);
					parent.scale=3.0f;
					boundCheck();
					viewPager.setPagingEnabled(false);
				}
			}
			return ret;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Horizontal pan only works when zoomed, while vertical pan always works, so tall
			// pages scroll at scale 1. Moves are 1.5x the finger distance, with the sign flipped
			// when the finger is at a negative coordinate.
			if(parent.scale!=1) {
				if(e2.getX()<0) {
					viewx+=distanceX*1.5;
				} else {
					viewx-=distanceX*1.5;
				}
			}
			if(e2.getY()<0) {
				viewy+=distanceY*1.5;
			} else {
				viewy-=distanceY*1.5;
			}
			boundCheck();
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Tap paging only happens when not zoomed. A tap in the right sixth moves one position
			// up, a tap in the left sixth one position down, and any other tap flashes the
			// indicator.
			if(viewPager.getPagingEnabled()) {
				SharedPreferences prefs=getSharedPreferences("settings",MODE_PRIVATE);
				boolean move=false;
				if(prefs.getBoolean("singleTapChange", true)) {
					// taps in the top strip are ignored
					if(e.getY()<=view.getHeight()/6) {
						return false;
					}
					// The limit equals getCount(), so a right tap moves forward from any position.
					if(e.getX()>=(view.getWidth()-(view.getWidth()/6))) {
						int offset=0;
						if(imageLoader.nextChapterExists()) {
							offset=1;
						}
						if(pageCurrent<(((pageNumber+offset)*2)-1)) {
							viewPager.setCurrentItem(pageCurrent+1, true);
							move=true;
						}
					}
					if(e.getX()<=view.getWidth()/6 && pageCurrent>0) {
						viewPager.setCurrentItem(pageCurrent-1, true);
						move=true;
					}
				}
				if(!move) {
					nubView.startAnimation(anim);
				}
			}
			return false;
		}
	}
	
	/**
	 * Draws one page image itself, scaled to the view width and offset by the scale and pan,
	 * instead of using ImageView's own image.
	 */
	private class MangaView extends ImageView {
		private int position=0;
		private float scale=1.0f;
		/**
		 * The pan is stored truncated to whole pixels.
		 */
		private int panX;
		private int panY;
		float ratio;
		float width,height;
		
		public MangaView(Context context) {
			super(context);
		}
		
		public void setScale(float s) {
			scale=s;
			invalidate();
		}
		
		public void setImage(int pos) {
			// position -1 means no image; draw then paints nothing and getTrueHeight returns 0.
			position=pos;
		}
		
		@Override
		public void setTranslationX(float x) {
			panX=(int)x;
			invalidate();
		}
		
		@Override
		public void setTranslationY(float y) {
			panY=(int)y;
			invalidate();
		}
	
		public float getImageWidth() {
			// width is set in draw, so it is 0 until the page has been drawn once.
			return width;
		}
		
		public int getTrueHeight() {
			// Page height when fitted to the view width; an 800-tall image 540 wide in a 1080 view
			// gives 1600.
			int result=0;
			if(position>=0) {
				if(imageLoader.getImage(position)!=null) {
					float ratio=(float)this.getWidth()/imageLoader.getImage(position).width;
					result=(int)(imageLoader.getImage(position).height*ratio);
				}
			}
			return result;
		}
		
		@Override
		public void draw(Canvas c) {
			if(position>=0) {
				if(imageLoader.getImage(position)!=null) {
					Paint paint=new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					paint.setDither(true);
					if(imageLoader.getImage(position).isPartial) {
						// Partial images are strips stacked downwards at height*scale*i. Drawing
						// stops at the first strip that is not loaded yet.
						for(int i=0;i<imageLoader.getImage(position).images.length;i++) {
							GlobalFunctions.Message(getClass().getName(), ""+imageLoader.getImage(position).images.length);
							Bitmap img=imageLoader.getImage(position).images[i];
							if(img==null) {
								break;
							}
							// ratio fits the strip to the view width, so width equals the view
							// width. At scale 2 a 1080 canvas draws it from 540-1080=-540 to 1620,
							// plus panX.
							ratio=(float)this.getWidth()/img.getWidth();
							width=(int)(img.getWidth()*ratio);
							height=(int)(img.getHeight()*ratio);
							c.drawBitmap(img, new Rect(0,0,img.getWidth(),img.getHeight()), new Rect((int)((c.getWidth()/2)-(width/2)*scale)+panX, (int)((panY+height*scale*i)), (int)((c.getWidth()/2)+(width/2)*scale)+panX,(int)((height*scale)+panY+(height*scale*i))), paint);
						}
					} else {
						Bitmap img=imageLoader.getImage(position).image;
						if(img!=null) {
							ratio=(float)this.getWidth()/img.getWidth();
							width=(int)(img.getWidth()*ratio);
							height=(int)(img.getHeight()*ratio);
							int yOffset=0;
							// Pages shorter than the canvas after scaling are centred vertically;
							// taller ones start at the top.
							if(c.getHeight()>(height*scale)) {
								yOffset=(int)(c.getHeight()-(height*scale))/2;
							}
							c.drawBitmap(img, new Rect(0,0,img.getWidth(),img.getHeight()), new Rect((int)((c.getWidth()/2)-(width/2)*scale)+panX, panY+yOffset, (int)((c.getWidth()/2)+(width/2)*scale)+panX,(int)((height*scale))+panY+yOffset), paint);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Positions run over a mirrored layout: each page appears on both sides of the centre, with
	 * empty end pages when a next chapter exists.
	 */
	private class MangaAdapter extends PagerAdapter {
		private Context context;
		
		public MangaAdapter(Context context){
			this.context=context;
		}
		
		@Override
		public int getCount() {
			// 5 pages give 11 positions with a next chapter (2 empty, centre twice counted once)
			// and 9 without.
			if(imageLoader.nextChapterExists()) {
				return (pageNumber+1)*2-1;
			} else {
				return (pageNumber*2)-1;
			}
		}
		
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			View view=null;
			// empty page at either end when a next chapter exists
			if((position==0 || position==getCount()-1) && imageLoader.nextChapterExists()) {
				RelativeLayout layout=(RelativeLayout)getLayoutInflater().inflate(R.layout.empty_manga, null);
				viewPager.addView(layout);
				view=layout;
			} else {
				int fakePos;
				// With 5 pages and a next chapter, fakePos is |position-5|: positions 1 and 9 both
				// show page 4, and 5 shows page 0.
				if(imageLoader.nextChapterExists()) {
					fakePos=Math.abs((position-1)-(pageNumber-1));
				} else {
					fakePos=Math.abs((position-0)-(pageNumber-1));
				}
				final MangaView img=new MangaView(context);
				final ImageMover imgMover=new ImageMover(img);
				img.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return imgMover.onTouchEvent(event);
					}
				});
				try {

					// Only positions within two of the current one get an image loaded: the
					// current page with the flag false, and the neighbours with it true, unless in
					// low mode. Farther views start empty and get their image from
					// TaskImageLoader.
					if(Math.abs(Math.abs(position)-pageCurrent)<3) {
						if(Math.abs(Math.abs(position)-pageCurrent)==0) {
							// load current page
							imageLoader.loadImage(fakePos,false);
						} else if(!lowMode) {
							// preload neighbouring pages unless in low memory mode
							imageLoader.loadImage(fakePos,true);
						}
						if(imageLoader.getImage(fakePos)!=null) {
							img.setImage(fakePos);
						} else {
							img.setImage(-1);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch(NullPointerException e) {
					e.printStackTrace();
				}
				// The id equals the position, so TaskImageLoader can find this view with
				// findViewById(position), also after a failed load.
				img.setId(position);
				viewPager.addView(img);
				view=img;
			}
			return view;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			// With a next chapter the empty end pages hold no image, so only inner positions
			// unload.
			if(position>0 && position<getCount()-1 || !imageLoader.nextChapterExists()) {
				// unload the image unless it belongs to the current page; positions shift by the
				// leading empty page when a next chapter exists, as in instantiateItem
				int shift=imageLoader.nextChapterExists() ? 1 : 0;
				int fakePos=Math.abs((position-shift)-(pageNumber-1));
				BaseImageLoaderInterface.MangaImage mangaImage=imageLoader.getImage(fakePos);
				// Mirrored positions share one image index, so the page being viewed is not
				// unloaded when its twin on the other side is destroyed.
				if(mangaImage!=null && fakePos!=Math.abs((pageCurrent-shift)-(pageNumber-1))) {
					imageLoader.unloadImage(fakePos);
				}
			}
			if(view!=null) {
				((ViewPager)collection).removeView((View)view);
			}
		}
		
		@Override
		public void finishUpdate(View view) {
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View view) {
		}
	}
	
	/**
	 * Tracks the current position, saves progress and triggers chapter changes.
	 */
	private class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			if(state==ViewPager.SCROLL_STATE_IDLE) {
				// True only at an empty end page: with 5 pages, positions 0 and 10 give
				// |pos-5|+1=6>5.
				if((Math.abs(pageCurrent-pageNumber)+1)>pageNumber && imageLoader.nextChapterExists()) {
					if(!GlobalFunctions.isProInstalled(MangaSliderActivity.this) && chapterAd.isLoaded) {
						chapterAd.interstitial.show();
					} else {
						Intent intent=new Intent(MangaSliderActivity.this,MangaSliderActivity.class);
						intent.putExtra("ZIPFILE", imageLoader.getNextChapter());
						startActivity(intent);
						finish();
					}
				}
			}
		}	
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(final int position) {
			int oldPosition=pageCurrent;
			pageCurrent=position;
			if(!((Math.abs(pageCurrent-pageNumber)+1)>pageNumber && imageLoader.nextChapterExists())) {
				int offset=0;
				if(!imageLoader.nextChapterExists()) {
					offset=1;
				}
				pageIndicatorNub.setText((Math.abs(pageCurrent-(pageNumber-offset))+1)+" / "+pageNumber);
				
				MangaDatabase db=new MangaDatabase(MangaSliderActivity.this);
				// Reaching the last page stores page 0 and rtl false with finished true, so a
				// reopened chapter starts at the centre.
				if(Math.abs(pageCurrent-(pageNumber-offset))==(pageNumber-1)) {
					db.updateFile(fileId,0,true,false);
					isFinished=true;
				} else {
					// The last flag is true only for positions left of the centre, pageNumber-offset.
					if(position<(pageNumber-offset)) {
						// The stored page is the distance from the centre, which onCreate turns
						// back into a position using the rtl flag.
						db.updateFile(fileId,Math.abs((pageCurrent+offset)-pageNumber),isFinished,true);
					} else {
						db.updateFile(fileId,Math.abs((pageCurrent+offset)-pageNumber),isFinished,false);
					}
				}
				db.close();
				// Passes the new and previous positions so their images can be swapped in the
				// background.
				TaskImageLoader loader=new TaskImageLoader();
				loader.execute(position,oldPosition);
			}
		}
	}
	
	/**
	 * Loads the new page's image and loads or unloads the previous page's image off the UI thread,
	 * then points both views at them.
	 */
	private class TaskImageLoader extends AsyncTask<Integer,Integer,MangaView> {
		int position;
		int oldPosition;
		int fakePos;
		int oldFakePos;
		
		@Override
		protected MangaView doInBackground(Integer... params) {
			position=params[0];
			oldPosition=params[1];
			if(imageLoader.nextChapterExists()) {
				fakePos=Math.abs((position-1)-(pageNumber-1));
				oldFakePos=Math.abs((oldPosition-1)-(pageNumber-1));
			} else {
				fakePos=Math.abs((position-0)-(pageNumber-1));
				oldFakePos=Math.abs((oldPosition-0)-(pageNumber-1));
			}
			// Paging stays off while images change and comes back on in onPostExecute, on the UI
			// thread, also when the view is missing or a load fails.
			viewPager.setPagingEnabled(false);
			MangaView img=(MangaView)viewPager.findViewById(position);
			if(img!=null) {
				try {
					// The previous page is unloaded when it was an empty end page (oldFakePos
					// equals pageNumber only there) or in low mode; otherwise it is kept loaded
					// with the flag true.
					if(oldFakePos>=pageNumber && imageLoader.nextChapterExists() || lowMode) {
						imageLoader.unloadImage(oldFakePos);
					} else {
						imageLoader.loadImage(oldFakePos,true);
					}
					imageLoader.loadImage(fakePos,false);
					return img;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(MangaView result) {
			if(result!=null) {
				result.setImage(fakePos);
				result.invalidate();
				// The previous view is found by the id set in instantiateItem, and gets its image
				// index back if it still exists.
				MangaView oldimg=(MangaView)viewPager.findViewById(oldPosition);
				if(oldimg!=null) {
					oldimg.setImage(oldFakePos);
					oldimg.invalidate();
				}
			}
			// This runs whether or not a view was found, so paging is turned back on after every
			// swipe.
			adapter.notifyDataSetChanged();
			viewPager.setPagingEnabled(true);
		}
	}
}
