/*
 * A tappable hint bubble built from a fixed layout, with a pointer image above a text. setContent
 * chooses the pointer and the text. Once setName has given a settings key, a tap writes false
 * under that key and hides the bubble; with an empty name, a tap does nothing.
 */
package com.sytaren.alerty.lock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytaren.alerty.comm.AlertySettingsMgr;

import eu.alerty.enterprise.R;

public class Bubble extends RelativeLayout {

    private LayoutInflater inflater;
    private ImageView bubble_top;
    private TextView bubble_text;
    private String name="";

    public Bubble(Context context) {
        super(context);
        // context must be set before init, because init reads it to get the inflater.
        this.context = context;
        init();
    }

    public Bubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public Bubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setName(String n){
        name = n;
    }
    /**
     * The listener removes itself after the first tap with a name, so the setting is written once.
     */
    public View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(!name.equals("")){
                AlertySettingsMgr.getInstance(context).setBoolean(name,false);
                setOnClickListener(null);
                setVisibility(RelativeLayout.GONE);
            }

        }
    };
    private void init(){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.bubble,null,false);
        this.addView(linearLayout);
        bubble_top = (ImageView) linearLayout.findViewById(R.id.bubble_top);
        bubble_text = (TextView) linearLayout.findViewById(R.id.bubble_text);
        this.setOnClickListener(listener);

    }

    public void setContent(int top,String content){

        // Values 0, 1 and 2 choose the left, middle and right pointers; any other value leaves the
        // current image unchanged.
        switch (top){
            case 0:
                bubble_top.setImageResource(R.drawable.bubble_up_left);
                break;
            case 1:
                bubble_top.setImageResource(R.drawable.bubble_up_mid);
                break;
            case 2:
                bubble_top.setImageResource(R.drawable.bubble_up_right);
                break;
        }

        bubble_text.setText(content);

    }

    private Context context;



}
