/*
 * Hosts a web app in a full-screen WebView and connects it to native modules. onCreate picks an
 * initial zoom and a fixed orientation from the screen's size and density, and binds the in-app
 * purchase handler for the selected market. It then configures the WebView and exposes a
 * WebAppInterface to page scripts as "XCHost". The page is loaded on the first layout pass, once
 * the view has a real size. The same Handler is shared by the interface and by the delayed
 * splash-hide callback, so both run on the UI thread.
 */
package com.jalsavik.iwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.device.iap.PurchasingService;
import com.zallelix.xcahost.module.ModuleHandler;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.inapppurchase.kindle.XCKindleInAppPurchaseHandler;
import com.zallelix.xcahost.module.system.SystemHandlerListener;
import com.zallelix.xcahost.os.OS;
import com.zallelix.xcahost.webview.WebAppInterface;
import com.zallelix.xcahost.webview.XCAWebChromeClient;
import com.zallelix.xcahost.webview.XCAWebViewClient;

import java.lang.reflect.Method;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity implements SystemHandlerListener {

	/**
	 * Passed to the non-Amazon purchase handler when it is bound in onCreate.
	 */
	private static String encodedPubKey;
	static {
		encodedPubKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}
	
	private WebView engine;
	private Boolean isLoaded;
	/**
	 * Initial WebView zoom in percent. It stays at 100 unless onCreate finds a dense enough
	 * screen.
	 */
	private int scale = 100;
	private WebAppInterface mWebAppInterface;
	private Handler handler;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// OS.market is switched only when this string matches the Amazon enum name, ignoring case;
		// otherwise it keeps whatever value OS already holds.
		String market = "Google";
		if( market.equalsIgnoreCase( OS.AppMarket.Amazon.name() ) ) {
			OS.market = OS.AppMarket.Amazon;
		}
		
		isLoaded = false;
		handler = new Handler();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Averages the horizontal and vertical densities into one integer dpi used both for the
        // size estimate and for the scale thresholds.
        int dpi = (int)((displayMetrics.xdpi + displayMetrics.ydpi) / 2f);
        // Diagonal in inches. Example: 1080x1920 at 420 dpi gives sqrt(4852800) ≈ 2203 / 420 ≈
        // 5.2, so the phone branch applies and scale becomes 250. 1280x800 at 160 dpi gives ≈ 9.4,
        // so the tablet branch applies and scale stays 100.
        double ic = Math.sqrt( (width * width) + (height * height) ) / dpi;
        Log.d("XCAHost", "screen: " + width + "*" + height + " (" + dpi + " - " + ic + ")");

        // Tablets and phones use the same upper thresholds. The lowest step (132) starts at 210
        // dpi on tablets but only above 240 dpi on phones, and each branch locks a different
        // orientation.
        if( ic > 6 ) {
        	// probably a tablet
        	if( dpi > 380 ) {
        		scale = 250;
        	} else if( dpi > 300 ) {
        		scale = 200;
        	} else if( dpi > 210 ) {
        		scale = 132;
        	}
        	if( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ) {
        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ); //landscape
        	} else {
        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        	}
        } else {
        	if( dpi > 380 ) {
        		scale = 250;
        	} else if( dpi > 300 ) {
        		scale = 200;
        	} else if( dpi > 240 ) {
        		scale = 132;
        	}
        	if( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ) {
        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ); //portrait
        	} else {
        		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        	}
        }
		
        // Created before ModuleHandler.init and addJavascriptInterface, both of which are handed
        // this same instance.
        mWebAppInterface = new WebAppInterface( this, handler, this );
        ModuleHandler.init(mWebAppInterface);

		if (OS.market == OS.AppMarket.Amazon) {
			PurchasingService.registerListener(this.getApplicationContext(),
					XCKindleInAppPurchaseHandler.getInstance());
			Log.i("IQONTROL", "onCreate: sandbox mode is:"
					+ PurchasingService.IS_SANDBOX_MODE);
			XCKindleInAppPurchaseHandler.getInstance().bind(this);
		} else {
        	// Bound with the key here and unbound in onDestroy; the Amazon branch above registers
        	// its own listener instead.
        	XCInAppPurchaseHandler.getInstance().bind( this, encodedPubKey );
		}

		engine = findViewById(R.id.web_view);
		engine.setBackgroundColor( Color.parseColor("#FFFFFF") );
		engine.getSettings().setJavaScriptEnabled(true);
		engine.getSettings().setDomStorageEnabled(true);
		engine.getSettings().setDatabasePath( getFilesDir().getAbsolutePath() );
		engine.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		engine.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		engine.setInitialScale( scale );
		engine.setVerticalScrollBarEnabled( false );
		engine.setHorizontalScrollBarEnabled( false );
		engine.setWebViewClient( new XCAWebViewClient() );
		// The setter is looked up by reflection on API 16 and above. Any exception is swallowed,
		// leaving the WebView's default for file URL access.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Class<?> clazz = engine.getSettings().getClass();
				Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
				if(method != null) {
		            method.invoke(engine.getSettings(), true);
		        }
			}
	    }
	    catch(Exception ex) {}
	    engine.setWebChromeClient( new XCAWebChromeClient() );
		engine.addJavascriptInterface( mWebAppInterface, "XCHost");
        engine.clearHistory();
        engine.clearFormData();
        engine.clearCache(true);
        
        // Add OnGlobalLayoutListener
        RelativeLayout mainView = findViewById(R.id.main_view);
        // The listener is never removed and fires on every layout pass. The isLoaded flag makes
        // only the first pass, when the WebView has its real size, pass dimensions to the page and
        // load it.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@Override
        	public void onGlobalLayout() {
        		if( isLoaded == false ) {
        			int w = engine.getWidth();
        			int h = engine.getHeight();
        			if( scale != 100 ) {
        				// Reports the size in page units by undoing the zoom. Example: 1080 px
        				// wide at scale 250 gives 432, and 1794 px high gives ceil(717.6) = 718.
        				mWebAppInterface.setWidth( (int) Math.ceil( w * 100.0 / scale ) );
        				mWebAppInterface.setHeight( (int) Math.ceil( h * 100.0 / scale ) );
        			} else {
        				mWebAppInterface.setWidth(w);
        				mWebAppInterface.setHeight( h );
        			}
        			String language = Locale.getDefault().getLanguage();
        			mWebAppInterface.setScale( scale );
        			mWebAppInterface.setLanguage( language );
        			engine.loadUrl("file:///android_asset/www/app/index.html");
        			isLoaded = true;
        		}
        	}
        });
        Log.d("XCAHost", "started!");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the non-Amazon bind made in onCreate.
		if (OS.market != OS.AppMarket.Amazon) {
			XCInAppPurchaseHandler.getInstance().unbind();
		}
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean ret;
        switch (item.getItemId()) {
        case R.id.exit_program:
        	exitApp();
        	ret = true;
        	break;
        default:
        	ret = super.onOptionsItemSelected(item);
        	break;
        }
		return ret;
	}
	
    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
    	boolean ret = false;
    	// Back at the root of the task asks for confirmation and consumes the event. Back
    	// elsewhere, and all other keys, get the default handling.
    	if ( keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot() ) {
    		final AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
    		alertDialog.setIcon( android.R.drawable.ic_dialog_alert );
    		alertDialog.setTitle( R.string.program_exit_dialog_title );
    		alertDialog.setMessage( R.string.program_exit_dialog_text );
    		alertDialog.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
    			public void onClick( final DialogInterface dialog, final int which ) {
    				exitApp();
    			}
    		});
    		alertDialog.setNegativeButton( R.string.no, null );
    		alertDialog.show();
    		ret = true;
    	} else {
    		ret = super.onKeyDown( keyCode, event );
    	}
    	return ret;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Barcode results are checked first. Other codes go to the purchase handler only if it
    	// reports them as pending, and all remaining results are ignored.
    	if( requestCode == XCBarcodeScannerHandler.REQUEST_CODE )
    		XCBarcodeScannerHandler.getInstance().onActivityResult( requestCode, resultCode, data );
    	else if( XCInAppPurchaseHandler.getInstance().hasPendingRequestCode( requestCode ) )
			XCInAppPurchaseHandler.getInstance().handleOnActivityResult( requestCode, resultCode, data );
    }
    
    private void exitApp() {
    	// finish alone would leave the process alive; System.exit(0) then ends it.
    	finish();
        System.exit( 0 );
    }

    @Override
    public void hideStartscreen() {
		// SystemHandlerListener callback. The hide is delayed 1000 ms on the UI thread, then the
		// WebView is redrawn. INVISIBLE keeps the splash view's layout space.
		handler.postDelayed(new Runnable() {
	        public void run() {
	        	ImageView imageView = findViewById(R.id.splash_view);
	        	imageView.setVisibility( View.INVISIBLE );
	        	engine.refreshDrawableState();
				engine.postInvalidate();
	        }
		}, 1000 );
    }
    
    @Override
    public void refreshWebView() {
    	// postInvalidate schedules the redraw on the UI thread, so this callback can be invoked
    	// from any thread.
    	engine.postInvalidate();
    }
}
