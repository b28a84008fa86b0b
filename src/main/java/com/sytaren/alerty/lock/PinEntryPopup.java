/*
 * Shows a four-digit PIN keypad over a parent ViewGroup. The constructor inflates the layout and
 * routes the ten digit buttons and the delete button to onClick. onClick collects digits in
 * pinTextBuf and shows one dot per digit. On the fourth digit it clears the entry and compares it
 * with pinCode, then calls onPinCodeEntered on a match or shows the wrong-PIN notice. Delete on an
 * empty entry reports onPinLockCanceled instead. doAddPinLock and doRemovePinLock attach and
 * detach the view, and isAttached makes repeated calls do nothing.
 */
package com.sytaren.alerty.lock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevo.library.utils.ViewTools;

import eu.alerty.enterprise.R;

public class PinEntryPopup implements View.OnClickListener {

	
	
	private RelativeLayout llPinEntryLayout =null;
	private ViewGroup   parentView=null;


	private TextView tvPinBox1=null;
	private TextView tvPinBox2=null;
	private TextView tvPinBox3=null;
	private TextView tvPinBox4=null;
	private TextView title=null;
	
	private Button btnPin1=null;
	private Button btnPin2=null;
	private Button btnPin3=null;
	private Button btnPin4=null;
	private Button btnPin5=null;
	private Button btnPin6=null;
	private Button btnPin7=null;
	private Button btnPin8=null;
	private Button btnPin9=null;
	private Button btnPin0=null;
	private Button btnPinD=null;
	private LinearLayout wrongPin;
	
	/**
	 * Digits typed so far, at most four. It is replaced by a new buffer after each complete
	 * attempt.
	 */
	private StringBuffer pinTextBuf = new StringBuffer();
	
	/**
	 * Compared with String.equals, so a null value never matches and every attempt shows the
	 * wrong-PIN notice.
	 */
	public String pinCode=null;
	
	
	public interface PinEntryListener {
			public void onPinCodeEntered();
			public void onPinLockCanceled();
	}
	
	private PinEntryListener pinEntryListener = null;
	
	private boolean isAttached = false;
	
	private Animation inAnimation=null;
	private Animation outAnimation=null;
	
	/**
	 * The view is built here but only attached by doAddPinLock. A null titleT keeps the layout's
	 * own title text.
	 */
	public PinEntryPopup(Context context, ViewGroup parent, String  pinCode, PinEntryListener pinEntryListener, String titleT) {
		llPinEntryLayout = (RelativeLayout)ViewTools.getView(context,null,R.layout.inc_ios_pin_unlock,false);
		parentView= parent;
		this.pinCode= pinCode;
		this.pinEntryListener = pinEntryListener;
		title  = llPinEntryLayout.findViewById(R.id.pin_unlock_title);
		if(titleT != null) {
			title.setText(titleT);
		}
		wrongPin = llPinEntryLayout.findViewById(R.id.wrongPin);
		wrongPin.setVisibility(View.GONE);
		tvPinBox1 = llPinEntryLayout.findViewById(R.id.TVPinBox1);
		tvPinBox2 = llPinEntryLayout.findViewById(R.id.TVPinBox2);
		tvPinBox3 = llPinEntryLayout.findViewById(R.id.TVPinBox3);
		tvPinBox4 = llPinEntryLayout.findViewById(R.id.TVPinBox4);
		
		btnPin1	= llPinEntryLayout.findViewById(R.id.BtnPin1);
		btnPin2	= llPinEntryLayout.findViewById(R.id.BtnPin2);
		btnPin3	= llPinEntryLayout.findViewById(R.id.BtnPin3);
		btnPin4	= llPinEntryLayout.findViewById(R.id.BtnPin4);
		btnPin5	= llPinEntryLayout.findViewById(R.id.BtnPin5);
		btnPin6	= llPinEntryLayout.findViewById(R.id.BtnPin6);
		btnPin7	= llPinEntryLayout.findViewById(R.id.BtnPin7);
		btnPin8	= llPinEntryLayout.findViewById(R.id.BtnPin8);
		btnPin9	= llPinEntryLayout.findViewById(R.id.BtnPin9);
		btnPin0	= llPinEntryLayout.findViewById(R.id.BtnPin0);
		btnPinD	= llPinEntryLayout.findViewById(R.id.BtnPinD);
		
		btnPin1.setOnClickListener(this);
		btnPin2.setOnClickListener(this);
		btnPin3.setOnClickListener(this);
		btnPin4.setOnClickListener(this);
		btnPin5.setOnClickListener(this);
		btnPin6.setOnClickListener(this);
		btnPin7.setOnClickListener(this);
		btnPin8.setOnClickListener(this);
		btnPin9.setOnClickListener(this);
		btnPin0.setOnClickListener(this);
		btnPinD.setOnClickListener(this);
		
		// Consuming every touch keeps taps from reaching views beneath the popup.
		llPinEntryLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		inAnimation = AnimationUtils.loadAnimation(context,R.anim.pinlock_in);
		outAnimation = AnimationUtils.loadAnimation(context,R.anim.pinlock_out);
	    
	    // Plays the in animation on the layout's children when it is first laid out after
	    // attaching.
	    LayoutAnimationController controller = new LayoutAnimationController(inAnimation);
	    llPinEntryLayout.setLayoutAnimation(controller);		
	}
	
	
	public void doAddPinLock() {
		if (!isAttached) {
			parentView.addView(llPinEntryLayout);
			
			// Size is forced to MATCH_PARENT after adding, so the popup covers the parent whatever
			// default params it received.
			ViewGroup.LayoutParams lParams = llPinEntryLayout.getLayoutParams();
			
			lParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
			lParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
			
			llPinEntryLayout.setLayoutParams(lParams);
			
			isAttached = true;
		} 
	}
	
	public void doRemovePinLock() {
		if (isAttached) {
			// Starts the out animation and then detaches the view in the same call.
			llPinEntryLayout.startAnimation(outAnimation);
			parentView.removeView(llPinEntryLayout);
			
			isAttached = false;
		}
	}
	
	@Override
	public void onClick(View v) {
		// While four digits are held, only delete is accepted.
		if ((pinTextBuf.length()==4)&&(!(v==btnPinD))) return;
		if (v==btnPin1) {
			pinTextBuf.append("1");
		} else if (v==btnPin2){
			pinTextBuf.append("2");
		} else if (v==btnPin3){
			pinTextBuf.append("3");
		} else if (v==btnPin4){
			pinTextBuf.append("4");
		} else if (v==btnPin5){
			pinTextBuf.append("5");
		} else if (v==btnPin6){
			pinTextBuf.append("6");
		} else if (v==btnPin7){
			pinTextBuf.append("7");
		} else if (v==btnPin8){
			pinTextBuf.append("8");
		} else if (v==btnPin9){
			pinTextBuf.append("9");
		} else if (v==btnPin0){
			pinTextBuf.append("0");
		} else if (v==btnPinD){
			// Delete removes the last digit. On an empty entry it reports cancellation instead,
			// and the notice and boxes are still refreshed below.
			if (pinTextBuf.length()>0) {
				pinTextBuf.deleteCharAt(pinTextBuf.length()-1);
			} else {
				if (pinEntryListener!=null) {
					pinEntryListener.onPinLockCanceled();	
				}
			}
		}
		wrongPin.setVisibility(View.GONE);

		String pinTextTmp = pinTextBuf.toString();
		
		// One dot per digit entered. For example, two digits fill boxes 1 and 2 and leave 3 and 4
		// blank.
		tvPinBox1.setText((pinTextTmp.length()>0)?".":"");
		tvPinBox2.setText((pinTextTmp.length()>1)?".":"");
		tvPinBox3.setText((pinTextTmp.length()>2)?".":"");
		tvPinBox4.setText((pinTextTmp.length()>3)?".":"");
		
		// The fourth digit ends the attempt. Buffer and boxes are cleared before comparing, so a
		// wrong code leaves an empty entry with the notice shown, and the next button press hides
		// the notice again.
		if (pinTextTmp.length()==4) {
			doResetLock();
			if (pinTextTmp.equals(pinCode)) {
				doUnlock();				
			} else {
				wrongPin.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Also callable from outside; it only forwards to onPinCodeEntered when a listener is set.
	 */
	public void doUnlock(){
		if (pinEntryListener!=null) {
			pinEntryListener.onPinCodeEntered();	
		}
	}
	
	
	private void doResetLock() {
		pinTextBuf = new StringBuffer();
		tvPinBox1.setText("");
		tvPinBox2.setText("");
		tvPinBox3.setText("");
		tvPinBox4.setText("");
		
	}

	public RelativeLayout getLlPinEntryLayout() {
		return llPinEntryLayout;
	}
	
}
