/*
 * Shows a start screen that either displays a crash report saved by an earlier run or, when there
 * is none, installs a crash recorder and moves on to MainActivity. The move happens two seconds
 * after creation or on a tap, whichever comes first. procedureToFinishCalled makes sure only one
 * of the timer, the tap and the back key acts. The crash path opens HtmlActivity with request code
 * 1 and closes the screen when it returns.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import client.info.R;

import com.dorvovik.utils.Base64;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StartActivity extends Activity {

	/**
	 * Set by whichever of the timer, the tap or the back key acts first; the timer and tap then
	 * return without doing anything.
	 */
	boolean procedureToFinishCalled;
	Handler handler;
	Runnable finishRunnable;

    public static void startForResult(Activity from, int requestCode) {

        Intent intent = new Intent();
        intent.setClass(from, StartActivity.class);
        from.startActivityForResult(intent, requestCode);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_start);
		procedureToFinishCalled = false;
		// When a crash report is shown, no timer or tap handler is set up, so handler and
		// finishRunnable stay null.
		if (!handleCrash()) {

			handler = new Handler();
			finishRunnable = new Runnable() 
			{
				@Override
				public void run()
				{
					if (procedureToFinishCalled)
						return;
					procedureToFinishCalled = true;
					
					if (StartActivity.this != null) {
						StartActivity.this.setResult(RESULT_OK);

						Intent intent = new Intent();
						intent.setClass(StartActivity.this, MainActivity.class);
						startActivity(intent);

						finish();
					}
				}
			};
			View.OnClickListener clickListener = new View.OnClickListener() {
		        public void onClick(View v) {
		        	if (procedureToFinishCalled)
		        		return;
		        	procedureToFinishCalled = true;
		        	
			        // Cancels the pending timer so MainActivity is not started a second time.
			        handler.removeCallbacks(finishRunnable);
			        
			        setResult(RESULT_OK);
			        
			        Intent intent = new Intent();
			        intent.setClass(StartActivity.this, MainActivity.class);
					startActivity(intent);
					
			        finish();
		        }  
		    };
		    
			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		    relativeLayout.setOnClickListener(clickListener);
			
			handler.postDelayed(finishRunnable, 2 * 1000);
		}

	}
	
	public void onBackPressed() {
		if (!procedureToFinishCalled) {
			procedureToFinishCalled = true;

			// finishRunnable is null on the crash-report path, where handler is never created.
			if (finishRunnable != null) {
				handler.removeCallbacks(finishRunnable);
			}
		}
		super.onBackPressed();
	}
	
    @Override
    protected void onDestroy() 
    {
    	// Closes the crash report activity started with request code 1 if it is still open.
    	finishActivity(1);
    	super.onDestroy();
    }
	
    // Shows a saved crash report if there is one; otherwise installs a handler that saves the next crash
    private boolean handleCrash() {
    	try
    	{
			// openFileInput throws when no report was saved, which sends control to the catch
			// block that installs the recorder.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(openFileInput("stack.trace")));

			String error = "<pre>";
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				error += line + "<br/>";
			}
			reader.close();

			error += "</pre>";
			
			// Deleted once read, so each report is shown only once.
			deleteFile("stack.trace");
			
			String b64Error = Base64.encode(error);
			
    		HtmlActivity.startForResult(this, 1, getApplicationContext().getResources().getString(R.string.LastCrash), b64Error);
    		
    		return true;
    	}
    	catch(Exception e)
    	{
	    	final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler(); 
	    	// Wraps the previous default handler. The next uncaught exception is written, with its
	    	// stack frames, to a private stack.trace file and then passed on, so the usual crash
	    	// handling still runs. A failed write is ignored so the handoff always happens.
	    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	    	    @Override
	    	    public void uncaughtException(Thread thread, Throwable ex) {
	    	    	
	    	    	StackTraceElement[] arr = ex.getStackTrace();
	    	    	
	    	        String report = ex.toString()+"\n\n";
	    	        report += "--------- Stack trace ---------\n\n";
	    	        for (int i=0; i<arr.length; i++) {
	    	            report += arr[i].toString()+"\n";
	    	        }
	    	        
	    	        try
	    	        {
	    	        	FileOutputStream trace = openFileOutput("stack.trace", Context.MODE_PRIVATE); 
	    	        	trace.write(report.getBytes());
	    	        	trace.close();
	    	        }
	    	        catch(IOException ioe)
	    	        {
	    	        }

	    	        defaultUEH.uncaughtException(thread, ex);
	    	     }
	    	});
			//continue running the app
		}
        return false;
    }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// After the crash report closes, this screen ends without starting MainActivity.
		if (requestCode == 1) { // Stack trace
			
			finish();
		}
	}
}
