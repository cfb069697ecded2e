/*
 * Steps through a set of help images, one per tap on the image, and closes when the sequence ends
 * or the skip button is pressed. The step field counts taps: taps at steps 0 to 4 show help02 to
 * help06, hiding the skip button on the first tap, and the tap at step 5 finishes the activity.
 */
package com.lorratro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class TutorialActivity extends Activity {

	ImageView img;
	int step=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reset here so every new launch begins at the first help image.
		step=0;
		setContentView(R.layout.activity_tutorial);
		
		tuto_manager();
		
	}
	
	private void tuto_manager(){
		//get the button
		final Button btomitir = (Button) findViewById(R.id.omitir);
		// set the listener
		btomitir.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  //omitir tutorial
			  step=0;
			  finish();
		  }
		});
		
		img = (ImageView) findViewById(R.id.tutoimg); 

		img.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			 
			 
			  if(step==0){
				  img.setImageResource(R.drawable.help02);
				  btomitir.setVisibility(View.GONE);
			  }
			  if(step==1){
				  img.setImageResource(R.drawable.help03);
			  }
			  if(step==2){
				  img.setImageResource(R.drawable.help04);
			  }
			  if(step==3){
				  img.setImageResource(R.drawable.help05);
			  }
			  if(step==4){
				  img.setImageResource(R.drawable.help06);
			  }
			  if(step==5){
				 step=0;
				  finish();
			  }
			  step++;
			  // Re-attaches both listeners on each tap; since they read the shared step field, the
			  // image sequence does not change.
			  tuto_manager();
		  }
		});
		
		
		
	}

}
