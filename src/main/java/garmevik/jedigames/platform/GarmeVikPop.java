/*
 * Shows a draggable floating button over the activity as an overlay window, with a narrower
 * half-bar window beside it, and opens GarmeVikActivityWeb when the button is tapped. The
 * constructor sizes both windows and wires the touch handling. createBar must run next, because it
 * builds the hide timer the touch handler uses and adds both views to the WindowManager. Dragging
 * moves the full bar, a release snaps both windows to the left or right screen edge, and a
 * 5-second CountDownTimer marks the bar idle.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GarmeVikPop {
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private WindowManager.LayoutParams halfParam;
	private boolean isBarCreate;
	/**
	 * Set by the timer's onFinish; once it is true, every later touch event on the bar restarts
	 * the timer.
	 */
	private boolean isHalfBarCountdownDone = false;
	/**
	 * Full bar size in dp: 45 dp is 90 px at density 2.0.
	 */
	private final int mWidth = 45;
	private int screen_width, screen_height;
	/**
	 * Last drag position as window offsets for the left, centre-vertical gravity; the release step
	 * reuses it to pick an edge.
	 */
	private int bar_touchX, bar_touchY;
	/**
	 * Raw screen coordinates at ACTION_DOWN and at the latest move; their difference decides
	 * between a tap and a drag.
	 */
	private float xDownInScreen,yDownInScreen,xInScreen, yInScreen;
	private Context mContext;
	private View barView,halfBarView;
	private int floatPopWidth,halfPopWidth;
	/**
	 * Static, so every instance shares it; while it is true, touches only cancel the timer and do
	 * not move the bar.
	 */
	private static boolean isShowMenu;
	private int type;
	private CountDownTimer mHideTimer;
	private Button barBtn,halfBtn;
	private RelativeLayout.LayoutParams btnparams;
	private int menuWidth;
	private TextView tv;
	/**
	 * context must be an Activity, because initView casts it to read the display and window.
	 */
	public GarmeVikPop(Context context) {
		super();
		mContext = context;
		initView();
	}
	private void initView() {
		screen_width = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
		screen_height = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
		// 获取WindowManager
		mWindowManager = (WindowManager) ((Activity)mContext).getApplication().getSystemService(
				Context.WINDOW_SERVICE);
		mParams = new WindowManager.LayoutParams();
		// 设置window type
		if (Build.VERSION.SDK_INT<19) {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		if (Build.VERSION.SDK_INT>=19) {
			type = WindowManager.LayoutParams.TYPE_TOAST;  
		}
		if (Build.VERSION.SDK_INT>=23) {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mParams.type = type;  
		mParams.format = PixelFormat.RGBA_8888;
		// NOT_FOCUSABLE and NOT_TOUCH_MODAL let key events and touches outside this small window
		// reach the app beneath it.
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		
		// With this gravity, x is measured from the left edge and y from the vertical centre,
		// which is why the drag code subtracts half the height.
		mParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		mParams.x = 0;
		mParams.y = 0;
		// Converts dp to px: at density 3.0, 45 dp gives 135 px and 22 dp gives 66 px. The half
		// bar is narrower but as tall as the full bar.
		floatPopWidth=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				mWidth, mContext.getResources().getDisplayMetrics());
		halfPopWidth=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				22, mContext.getResources().getDisplayMetrics());
		mParams.width=floatPopWidth;
		mParams.height=floatPopWidth;

		// halfParam copies the type, flags, gravity and format so both windows share one
		// coordinate system.
		halfParam = new WindowManager.LayoutParams();
		halfParam.width=halfPopWidth;
		halfParam.height=floatPopWidth;
		halfParam.x = 0;
		halfParam.y = 0;
		halfParam.type = type;
		halfParam.flags = mParams.flags;
		halfParam.gravity = mParams.gravity;
		halfParam.format = PixelFormat.RGBA_8888;

		
		barView = LayoutInflater.from(mContext).inflate(
				GarmeVikRESFinder.getId(mContext, "layout", "garmevik_sdk_bar"), null);
		barBtn = barView.findViewById(GarmeVikRESFinder.getId(mContext, "id", "cbg_sdk_bar_btn"));
		
		halfBarView = LayoutInflater.from(mContext).inflate(
				GarmeVikRESFinder.getId(mContext, "layout", "garmevik_sdk_half_bar"), null);
		halfBtn = halfBarView.findViewById(GarmeVikRESFinder.getId(mContext, "id", "cbg_sdk_half_bar_btn"));

		btnparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A negative left margin of halfPopWidth shifts halfBtn toward the left edge, matching the
		// initial snap at x 0.
		btnparams.setMargins(0-halfPopWidth,0, 0, 0);
		halfBtn.setLayoutParams(btnparams);
		halfBtn.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		barBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Any touch cancels the idle countdown; it restarts on release or at the end
					// of this handler.
					mHideTimer.cancel();
					if (isShowMenu) {
						break;
					}
					// The down position is also stored as the current position, so a release with
					// no move measures zero distance and counts as a tap.
					xDownInScreen = event.getRawX();
					yDownInScreen = event.getRawY();
					xInScreen = event.getRawX();
					yInScreen = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					mHideTimer.cancel();
					if (isShowMenu) {
						break;
					}
					// Centres the button on the finger horizontally: raw x 500 and a button width
					// of 100 give 450.
					bar_touchX = (int) event.getRawX() - barBtn.getWidth()/2;
					// Centres the bar under the finger. y becomes an offset from the vertical
					// centre because gravity is CENTER_VERTICAL. For example, with screen_height
					// 1920, a bar height of 0 and raw y 960, y = 960 - 960 = 0.
					bar_touchY = (int) event.getRawY() - (screen_height-getBarHeight())/2;
					mParams.x = bar_touchX;
					mParams.y = bar_touchY;
					
					xInScreen = event.getRawX();
					yInScreen = event.getRawY();
					
					mWindowManager.updateViewLayout(barView, mParams);
					break;
				case MotionEvent.ACTION_UP:
					// 移动距离很小时视为点击
					if (Math.abs(xDownInScreen - xInScreen) < 5
							&& Math.abs(yDownInScreen - yInScreen) < 5) {
						// Movement under 5 px on both axes counts as a tap. Returning true here
						// skips the timer restart and the margin update below.
						Intent intent = new Intent();
						intent.setClass(mContext, GarmeVikActivityWeb.class);
						mContext.startActivity(intent);
						return true;
					} else if (bar_touchX <= screen_width / 2) {
						// A release at or left of mid-screen snaps both windows to x 0 (for
						// example bar_touchX 400 on a 1080 px screen), and updateViewLayout moves
						// them in place.
						mParams.x = 0;
						mParams.y = bar_touchY;
						halfParam.x = 0;
						halfParam.y = bar_touchY;
						
						mWindowManager.updateViewLayout(halfBarView, halfParam);

						btnparams.setMargins(0-halfPopWidth,0, 0, 0);
						mWindowManager.updateViewLayout(barView, mParams);

					} else {
						// On the right side, x is set to screen_width, and both views are removed
						// and added again with the new params instead of being updated in place.
						mParams.x = screen_width;
						mParams.y = bar_touchY;
						
						halfParam.x = screen_width;
						halfParam.y = bar_touchY;
						mWindowManager.removeViewImmediate(halfBarView);	
						mWindowManager.addView(halfBarView, halfParam);	
						// For the right edge, the margin flips to a negative right margin; the
						// handler's final step applies it to halfBtn.
						btnparams.setMargins(0,0,0-halfPopWidth, 0);
						mWindowManager.removeViewImmediate(barView);

						mWindowManager.addView(barView, mParams);

					}
					
					mHideTimer.start();
					break;
				default:
					break;
				}
				// Runs for every action except a tap release, so margin changes made on ACTION_UP
				// take effect here.
				halfBtn.setLayoutParams(btnparams);
				if (isHalfBarCountdownDone) {
					mHideTimer.start();
				}
				// Returning false leaves the event unconsumed by this listener.
				return false;
			}
		});

	}
	private void timeToSwitch() {
		// Total time and interval are both 5000 ms, so only onFinish does work. It marks the bar
		// idle only when no menu is shown and the bar is visible.
		mHideTimer = new CountDownTimer(5000, 5000) {
		    @Override
		    public void onTick(long l) {
		    }
		    @Override
		    public void onFinish() {
              if (!isShowMenu&&barView.getVisibility()==View.VISIBLE) {
                   Log.d("XCC", "timeToSwitch2");
            	  isHalfBarCountdownDone = true;
				}
		    }
		};
	}
	/**
	 * Each call builds a new timer first. The isBarCreate guard keeps the views from being added
	 * twice, so a second call only replaces the timer.
	 */
	public void createBar() {
		timeToSwitch();
		if (mWindowManager != null && !isBarCreate) {
			isBarCreate = true;
			mWindowManager.addView(barView, mParams);
			barView.setVisibility(View.VISIBLE);
			
			// The half bar is added hidden and becomes visible only through showHalfBar.
			mWindowManager.addView(halfBarView, halfParam);
			halfBarView.setVisibility(View.INVISIBLE);
			mHideTimer.start();

		}
	}

	public void removeBar() {
		if (mWindowManager != null && isBarCreate) {
			// Both views are removed and the flag cleared, so createBar can add them again.
			mWindowManager.removeView(barView);
			mWindowManager.removeView(halfBarView);
			isBarCreate = false;
		}
	}
	
	public void hideBar() {
		if (barView != null && isBarCreate) {
			barView.setVisibility(View.INVISIBLE);
		}
	}
	public void showBar() {
		if (barView != null && isBarCreate) {
			barView.setVisibility(View.VISIBLE);
			// Showing the bar restarts the idle countdown; hideBar leaves the countdown running.
			mHideTimer.start();
		}

	}
	public void hideHalfBar() {
		if (halfBarView != null && isBarCreate) {
			halfBarView.setVisibility(View.INVISIBLE);
		}
	}
	public void showHalfBar() {
		if (halfBarView != null && isBarCreate) {
			halfBarView.setVisibility(View.VISIBLE);
		}
		
	}
	//获取内容区域顶部与可见区域顶部之间的高度
	public int getBarHeight(){
	    Rect rect= new Rect();
	    ((Activity)mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	    // Top of the content view minus the top of the visible frame, in px; for example, 75 minus
	    // 75 gives 0.
	    int visibleHeight= ((Activity)mContext).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop()-rect.top;
	    return visibleHeight;
	}
}
