/*
 * Shows an update loading screen: a logo splash, a fade of that logo to black, then a slideshow of
 * shuffled board images that cross-fade every few seconds, with brackets, a progress bar and a
 * download speed line over a scaled info board. The constructor scales the assets to the screen
 * width and works out where the board sits. surfaceCreated starts DrawThread; each pass renders
 * onDraw into an offscreen bitmap, copies it to the surface, then advances the slideshow state in
 * m_iStatus, m_alpha and the board bitmaps. onDraw reads the activity's app status and download
 * thread, and sends message 3 to the activity's handler when the splash fade ends, which lets the
 * slideshow steps in run begin.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class UpdateImageView extends SurfaceView implements SurfaceHolder.Callback
{
	//------------------------------------------------------------------------------
	private static final long m_lSplashDeltaTime = 7000;
	public AppActivity m_activity = null;
	public DrawThread m_drawThread = null;
	
	public volatile boolean m_bDrawing = false;
	public int m_surfaceWidth = 0;
	public int m_surfaceHeight = 0;
	/**
	 * Height of the first board image after scaling to screen width, or the screen height if that
	 * image did not load; it is only logged here.
	 */
	public int m_charBmpHeight = 0;
	
	/**
	 * Scale from the info board's source pixels to screen width; every bracket, progress, text and
	 * button offset below is in source pixels multiplied by this.
	 */
	public float m_fInfoBgScale = 1.0f;
	/**
	 * Top of the scaled board on screen; the board's bottom lines up with the bottom of a
	 * 720-unit-high area centred vertically. With a 1920x1080 screen and a 1280-wide board, the
	 * scale is 1.5, the area is 1080 high, and the board ends at the screen bottom.
	 */
	public float m_fInfoBgY = 0.0f;
	public Bitmap m_bmLogo = null;
	public Bitmap m_bmBack = null;
	public Bitmap m_bmInfoBg = null;
	public Bitmap m_bmLeftBracket = null;
	public Bitmap m_bmRightBracket = null;
	public Bitmap m_bmProgress = null;
	public Bitmap m_bmCurChar = null;
	public Bitmap m_bmChar1 = null;
	public Bitmap m_bmChar2 = null;
	
	/**
	 * Opacity of the outgoing image during the status 2 cross-fade; the incoming image is drawn at
	 * 255 minus this.
	 */
	public int m_alpha = 255;
	public long m_lLastTime = 0;
	public int m_iStatus = 0;		// 0: 显示当前图，1：载入下一张图，2：当前图与下一张图淡入淡出切换
	public int m_iCurChar = 0;
	/**
	 * The numbers 1 to 10 in shuffled order, picking which update_board file each slot loads;
	 * m_bmChars caches the unscaled bitmaps by slot.
	 */
	public int[] m_iChars = new int[10];
	public Bitmap[] m_bmChars = new Bitmap[10];

	/**
	 * Start time and downloaded size of the current speed window; the cached pair holds half of
	 * the previous window so readings are smoothed.
	 */
	public long m_lastDownloadTime = 0;
	public long m_lastSize = 0;
	public long m_cachedTime = 0;
	public long m_cachedSize = 0;
	public long m_lastSpeedDisplay;
	public float m_fDownloadSpeed = 0.0f;
	//------------------------------------------------------------------------------
	public boolean m_bSplashFadingOutEnd = false;
	/**
	 * Splash logo opacity, lowered by 5 on each drawn frame once the fade has run for a second.
	 */
	private int m_iSplashFadingOutAlpha = 255;
	private long m_lSplashFadingOutStartTime = 0;
	
	//------------------------------------------------------------------------------
	public UpdateImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The context must be an AppActivity; any other context fails this cast.
		m_activity = (AppActivity)context;
		// 设置屏幕常亮
		this.setKeepScreenOn(true);
		// 添加回调
		this.getHolder().addCallback(this);
		
		// The surface size comes from the display metrics, and surfaceChanged ignores later sizes,
		// so drawing always uses these values.
		DisplayMetrics metrics = new DisplayMetrics();
		m_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		m_surfaceWidth = metrics.widthPixels;
		m_surfaceHeight = metrics.heightPixels;
		
		// initChars scales by m_surfaceWidth, so it must run after the metrics are read.
		initChars();
		
		// 载入资源
		try
		{
			Bitmap src = decodeStream(m_activity.getAssets().open("res/logo/logo.png"));
			Matrix matrix = new Matrix();
			// Scales the logo to fill the screen width; a 1280-wide logo on a 1080-wide screen
			// gets 0.84375.
			float scale = (float)metrics.widthPixels / src.getWidth();
			matrix.postScale(scale, scale);
			// 按屏幕宽度缩放，建立新的位图
			m_bmLogo = Bitmap.createBitmap(src, 0, 0,
				src.getWidth(), src.getHeight(),
				matrix, true);
			
			src = decodeStream(m_activity.getAssets().open("res/update/update_infoboard.png"));
			matrix.reset();
			scale = (float)metrics.widthPixels / src.getWidth();
			m_fInfoBgScale = scale;
			matrix.postScale(scale, scale);
			// 按屏幕宽度缩放，建立新的位图
			m_bmInfoBg = Bitmap.createBitmap(src, 0, 0,
				src.getWidth(), src.getHeight(),
				matrix, true);
			Log.d("Update", "update surface width: " + m_surfaceWidth);
			Log.d("Update", "update surface height: " + m_surfaceHeight);
			Log.d("Update", "update char bmp height: " + m_charBmpHeight);
			Log.d("Update", "update info bg height: " + m_bmInfoBg.getHeight());
			// 信息板底部对齐到按720高度缩放后居中的区域底部
			m_fInfoBgY = (m_surfaceHeight - 720.0f * m_fInfoBgScale) / 2 + 720.0f * m_fInfoBgScale - m_bmInfoBg.getHeight();
			// 括号
			src = decodeStream(m_activity.getAssets().open("res/update/update_kuohao_1.png"));
			// The matrix still holds the info board scale, so the brackets and progress bar are
			// scaled by the same factor as the board.
			m_bmLeftBracket = Bitmap.createBitmap(src, 0, 0,
				src.getWidth(), src.getHeight(),
				matrix, true);
			src = decodeStream(m_activity.getAssets().open("res/update/update_kuohao_2.png"));
			m_bmRightBracket = Bitmap.createBitmap(src, 0, 0,
				src.getWidth(), src.getHeight(),
				matrix, true);
			// 进度条
			src = decodeStream(m_activity.getAssets().open("res/update/update_progress.png"));
			m_bmProgress = Bitmap.createBitmap(src, 0, 0,
				src.getWidth(), src.getHeight(),
				matrix, true);
			}
		catch (IOException e)
		{
			// An I/O error stops loading at that asset; the bitmaps after it stay null, and onDraw
			// skips null brackets and progress.
			e.printStackTrace();
		}
	}

	//------------------------------------------------------------------------------
	private void initChars()
	{
		// 1 -- 10，乱序
		for (int i = 0; i < 10; i++)
			m_iChars[i] = i + 1;
		// Each position is swapped with a random index from 0 to 9, so any of the numbers 1 to 10
		// can end up in any slot.
		Random r = new Random();
		for (int i = 0; i < 10; i++)
		{
			int rand = r.nextInt(10);
			int temp = m_iChars[rand];
			m_iChars[rand] = m_iChars[i];
			m_iChars[i] = temp;
		}
		
		// Only slot 0 is loaded and scaled here, so the first slideshow image is ready; run loads
		// the other slots when it reaches them.
		m_bmChars[0] = loadCharBitmap(0);
		if (m_bmChars[0] != null)
		{
			Matrix matrix = new Matrix();
			float scale = (float)m_surfaceWidth / m_bmChars[0].getWidth();
			matrix.postScale(scale, scale);
			// 按屏幕宽度缩放，建立新的位图
			m_bmCurChar = Bitmap.createBitmap(m_bmChars[0], 0, 0,
				m_bmChars[0].getWidth(), m_bmChars[0].getHeight(),
				matrix, true);
			m_charBmpHeight = m_bmCurChar.getHeight();
		}
		else
		{
			// Without a first image, the screen height stands in as the image height.
			m_charBmpHeight = m_surfaceHeight;
		}
	}
	
	//------------------------------------------------------------------------------
	// Decodes the image and closes its stream.
	private static Bitmap decodeStream(InputStream in) throws IOException
	{
		try
		{
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			in.close();
		}
	}

	//------------------------------------------------------------------------------
	Bitmap loadCharBitmap(int index)
	{
		// Returns the unscaled board image for a slot, or null if opening fails; for a slot
		// holding 7 it tries new_version/res/update/update_board_7.png under the files directory,
		// then the asset of the same name.
		Bitmap bm = null;
		String fileName;
		try
		{
			// 优先使用更新目录中的图片，不存在时使用包内资源
			fileName = m_activity.getFilesDir().getAbsolutePath() + "/new_version/res/update/update_board_" + m_iChars[index] + ".png";
			File f = new File(fileName);
			if (f.exists())
				bm = decodeStream(new FileInputStream(f));
			else
			{
				fileName = "res/update/update_board_" + m_iChars[index] + ".png";
				bm = decodeStream(m_activity.getAssets().open(fileName));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Runs each time the holder's surface is created, since the constructor registered this view
	 * as its callback, and each time starts a new drawing thread.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The flag is set before the thread starts; surfaceDestroyed clears it and waits for the
		// loop to exit after its current pass.
		m_bDrawing = true;
		// 启动线程
		m_drawThread = new DrawThread(this);
		m_drawThread.start();
	}

	/**
	 * Size changes are ignored; the drawing keeps the display metrics size.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	/**
	 * Joining blocks the caller until the loop finishes its current pass, sleeps included, so
	 * nothing draws to a destroyed surface.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_bDrawing = false;
		try
		{
			m_drawThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Loops while m_bDrawing is set, drawing one frame and then taking one slideshow step per
	 * pass; all of its state lives in the outer view.
	 */
	public class DrawThread extends Thread
	{
		UpdateImageView m_surfaceView = null;
		SurfaceHolder m_holder = null;
		
		public DrawThread(UpdateImageView surfaceView)
		{
			m_surfaceView =surfaceView;
			m_holder = m_surfaceView.getHolder();
		}
		
		@Override
		public void run()
		{
			super.run();
			
			Log.d("DrawThread", "DrawThread: run()");
			Canvas c = null;
			Bitmap mBackBitmap = null;
			while (m_bDrawing)
			{
			  try
			  {
				// A new offscreen bitmap is made each pass and recycled in the finally block, so
				// onDraw draws without holding the surface lock.
				mBackBitmap = Bitmap.createBitmap(m_surfaceWidth, m_surfaceHeight, Bitmap.Config.RGB_565);
				Canvas backCanvas = new Canvas(mBackBitmap);
				m_surfaceView.onDraw(backCanvas);
				// lockCanvas returns null when the surface is not ready; the copy and the unlock
				// are then skipped.
				c = m_holder.lockCanvas(null);
				synchronized (m_holder)
				{
					if (c != null)
					{
					  c.drawBitmap(mBackBitmap, 0, 0, null);
					}
				}
			  }
			  finally
			  {
				if (c != null)
				{
				  try {m_holder.unlockCanvasAndPost(c);} catch (Exception e) {e.printStackTrace();}
				}
				// Recycling is safe here because the frame has already been copied onto the
				// surface canvas.
				mBackBitmap.recycle();
			  }
			  try
			  {
				// Until the splash fade ends, the loop only redraws every 10 ms.
				if (!m_bSplashFadingOutEnd)
				{
					Thread.sleep(10);
					continue;
				}
				if (m_iStatus == 0)
				{
					// Builds the scaled current image if there is none yet and starts its display
					// timer.
					if (m_bmCurChar == null)
					{
						if (m_bmChars[m_iCurChar] == null)
							m_bmChars[m_iCurChar] = loadCharBitmap(m_iCurChar);
						Bitmap src = m_bmChars[m_iCurChar];
						Matrix matrix = new Matrix();
						float scale = (float)m_surfaceWidth / src.getWidth();
						matrix.postScale(scale, scale);
						// 按屏幕宽度缩放，建立新的位图
						m_bmCurChar = Bitmap.createBitmap(src, 0, 0,
							src.getWidth(), src.getHeight(),
							matrix, true);
						m_lLastTime = System.currentTimeMillis();
					}
					else if (m_lLastTime == 0)
					{
						m_lLastTime = System.currentTimeMillis();
					}
					else if (System.currentTimeMillis() - m_lLastTime > m_lSplashDeltaTime)
					{
						m_iStatus = 1;
					}
					else
					{
						// While the current image is still inside its 7000 ms, the loop waits 30
						// ms per pass.
						Thread.sleep(30);
					}
				}
				else if (m_iStatus == 1)
				{
					// Status 1 lasts one pass: it keeps the outgoing image, moves to the next slot
					// (wrapping from 9 back to 0), scales that image into m_bmChar2 and starts the
					// fade at full opacity.
					m_bmChar1 = m_bmCurChar;
					m_iCurChar += 1;
					if (m_iCurChar > 9)
						m_iCurChar = 0;
					if (m_bmChars[m_iCurChar] == null)
						m_bmChars[m_iCurChar] = loadCharBitmap(m_iCurChar);
					Bitmap src = m_bmChars[m_iCurChar];
					Matrix matrix = new Matrix();
					float scale = (float)m_surfaceWidth / src.getWidth();
					matrix.postScale(scale, scale);
					// 按屏幕宽度缩放，建立新的位图
					m_bmChar2 = Bitmap.createBitmap(src, 0, 0,
						src.getWidth(), src.getHeight(),
						matrix, true);
					m_iStatus = 2;
					m_alpha = 255;
				}
				else if (m_iStatus == 2)
				{
					// Opacity drops by 9 per pass, with a 10 ms sleep; from 255 it takes 29 passes
					// (3 minus 9 is clamped to 0). Then the incoming image becomes current and its
					// timer restarts.
					if (m_alpha > 0)
					{
						m_alpha -= 9;
						if (m_alpha <= 0)
						{
							m_alpha = 0;
							m_bmChar1 = null;
							m_iStatus = 0;
							m_bmCurChar = m_bmChar2;
							m_lLastTime = System.currentTimeMillis();
						}
					}
					Thread.sleep(10);
				}
			  }
			  catch (Exception e)
			  {
				// An exception in a pass is printed and the loop carries on with the next pass.
				e.printStackTrace();
			  }
			}
		}
	}

	/**
	 * Called by DrawThread with the offscreen canvas. App status 0 shows only the logo; other
	 * statuses fade the logo, and only status 2 shows the slideshow and info board.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (m_activity.m_iAppStatus == 0)
		{
			if (m_bmLogo != null)
			{
				canvas.drawBitmap(m_bmLogo, 0, (m_surfaceHeight-m_bmLogo.getHeight())/2, null);
			}
		}
		else
		{
			if (!m_bSplashFadingOutEnd)
			{
				// The fade start is stamped on the first frame past status 0; the logo stays
				// opaque for 1000 ms, then takes 51 frames to reach 0.
				if (m_lSplashFadingOutStartTime == 0)
					m_lSplashFadingOutStartTime = System.currentTimeMillis();
				if (System.currentTimeMillis() - m_lSplashFadingOutStartTime > 1000)
					m_iSplashFadingOutAlpha -= 5;
				if (m_iSplashFadingOutAlpha > 0)
				{
					// 画黑色背景
					Paint bp = new Paint();
					bp.setColor(0xff000000);
					canvas.drawRect(0, 0, m_surfaceWidth, m_surfaceHeight, bp);
					Paint paint = new Paint();
					paint.setAlpha(m_iSplashFadingOutAlpha);
					canvas.drawBitmap(m_bmLogo, 0, (m_surfaceHeight-m_bmLogo.getHeight())/2, paint);
					return;
				}

				// The flag is set before the message is sent, so message 3 goes out only once.
				m_bSplashFadingOutEnd = true;
				Message msg = new Message();
				msg.what = 3;
				m_activity.m_handler.sendMessage(msg);
			}

			if (m_activity.m_iAppStatus != 2)
				return;
			if (!m_bSplashFadingOutEnd)
				return;

			// Statuses 0 and 1 draw the current image centred vertically; status 2 draws both
			// images with opacities that add up to 255.
			if (m_iStatus < 2)
			{
				if (m_bmCurChar != null)
					canvas.drawBitmap(m_bmCurChar, 0, (m_surfaceHeight-m_bmCurChar.getHeight())/2, null);
			}
			else if (m_iStatus == 2)
			{
				if (m_bmChar1 != null && m_bmChar2 != null)
				{
					Paint paint = new Paint();
					paint.setAlpha(m_alpha);
					canvas.drawBitmap(m_bmChar1, 0, (m_surfaceHeight-m_bmChar1.getHeight())/2, paint);
					paint.setAlpha(255 - m_alpha);
					canvas.drawBitmap(m_bmChar2, 0, (m_surfaceHeight-m_bmChar2.getHeight())/2, paint);
				}
			}
			if (m_bmLeftBracket != null)
			{
				// At scale 1.5 the left bracket sits at x 249, 58.5 below the board top.
				canvas.drawBitmap(m_bmLeftBracket, 166*m_fInfoBgScale, m_fInfoBgY + 39*m_fInfoBgScale, null);
			}
			if (m_bmRightBracket != null)
			{
				canvas.drawBitmap(m_bmRightBracket, 1109*m_fInfoBgScale, m_fInfoBgY + 39*m_fInfoBgScale, null);
			}

			// The bar is stretched by the percentage, so 40 draws it at 0.4 of its width; nothing
			// is drawn at 0 or below.
			if (m_bmProgress != null && m_activity.m_downloadThread != null && m_activity.m_downloadThread.m_iProgress > 0)
			{
				Matrix pm = new Matrix();
				pm.postScale((float)(m_activity.m_downloadThread.m_iProgress) / 100, 1.0f);
				Bitmap scaleBitmap = Bitmap.createBitmap(m_bmProgress, 0, 0,
					m_bmProgress.getWidth(), m_bmProgress.getHeight(),
					pm, true);
				canvas.drawBitmap(scaleBitmap, 188*m_fInfoBgScale, m_fInfoBgY + 52*m_fInfoBgScale, null);
			}
			if (m_activity.m_downloadThread != null)
			{
				// The first frame that sees a download thread opens the speed window.
				if (m_lastDownloadTime == 0)
				{
					m_lastDownloadTime = System.currentTimeMillis();
					m_lastSize = m_activity.m_downloadThread.m_realDownloadedSize;
					m_cachedTime = 0;
					m_cachedSize = 0;
					m_lastSpeedDisplay = System.currentTimeMillis();
				}
				// The speed is updated at most every 300 ms, in KB/s: 512000 bytes over 2000 ms,
				// with nothing cached, gives 250.
				if (System.currentTimeMillis() - m_lastSpeedDisplay > 300)
				{
					long thisTime = System.currentTimeMillis();
				    	long sizeNow = m_activity.m_downloadThread.m_realDownloadedSize;
					long deltaTime = thisTime - m_lastDownloadTime + m_cachedTime;
					long deltaSize = sizeNow - m_lastSize + m_cachedSize;

					m_fDownloadSpeed = (float)deltaSize / 1024 * 1000 / deltaTime;
					// After 5000 ms the window restarts, carrying half of its time and bytes into
					// the cache so the next readings blend with the old ones.
					if (thisTime - m_lastDownloadTime > 5000)
					{
						m_cachedTime = (thisTime - m_lastDownloadTime)/2;	// 保留一半的历史数据，用于平滑速度
						m_cachedSize = (sizeNow - m_lastSize)/2;
						m_lastDownloadTime = thisTime;
						m_lastSize = sizeNow;
					}
					m_lastSpeedDisplay = System.currentTimeMillis();
				}
				String strDownloadSpeed;
			    // A negative progress leaves out the percentage; speeds above 1000 KB/s are shown
			    // in MB/s.
			    if (m_activity.m_downloadThread.m_iProgress >= 0)
				{
					if (m_fDownloadSpeed > 1000)
					    strDownloadSpeed = String.format("Data update: %3d%% (%.1f MB/S)", m_activity.m_downloadThread.m_iProgress, m_fDownloadSpeed / 1024);
					else
					    strDownloadSpeed = String.format("Data update: %3d%% (%.1f KB/S)", m_activity.m_downloadThread.m_iProgress, m_fDownloadSpeed);
				}
				else
				{
					if (m_fDownloadSpeed > 1000)
					    strDownloadSpeed = String.format("Data update: %.1f MB/S", m_fDownloadSpeed / 1024);
					else
					    strDownloadSpeed = String.format("Data update: %.1f KB/S", m_fDownloadSpeed);
				}

				TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				pp.setTextSize(35*m_fInfoBgScale);
				pp.setARGB(0xff, 0, 0, 0);
				Typeface fontType = Typeface.create("宋体", Typeface.BOLD);
				pp.setTypeface(fontType);
				// The text size and position scale with the board, like the other overlays.
				canvas.drawText(strDownloadSpeed, 408*m_fInfoBgScale, m_fInfoBgY + 110*m_fInfoBgScale, pp);
			}
		}
	}

	//------------------------------------------------------------------------------
	public void showNewInfoButton()
	{
	    if (m_activity.m_btnNewInfo != null)
	    {
		m_activity.m_btnNewInfo.setVisibility(View.VISIBLE);
		((ViewGroup)m_activity.m_btnNewInfo.getParent()).bringChildToFront(m_activity.m_btnNewInfo);
		// Stretches the button's image from its measured size to the 276 by 249 source box, so the
		// button must already be measured.
		float xScale = 276.0f * m_fInfoBgScale / m_activity.m_btnNewInfo.getMeasuredWidth();
		float yScale = 249.0f * m_fInfoBgScale / m_activity.m_btnNewInfo.getMeasuredHeight();
		// At scale 1.5 the box is 414 by 373 at x 1530, and 882 above the board top.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int)(276 * m_fInfoBgScale), (int)(249 * m_fInfoBgScale), (int)(1020 * m_fInfoBgScale), (int)(m_fInfoBgY - 588 * m_fInfoBgScale));
		m_activity.m_btnNewInfo.setLayoutParams(lp);
		Matrix m = new Matrix();
		m.postScale(xScale, yScale);
		m_activity.m_btnNewInfo.setImageMatrix(m);
	    }
	}
}
